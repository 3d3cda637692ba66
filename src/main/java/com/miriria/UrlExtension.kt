package com.miriria

import java.net.URI

import net.pearx.kasechange.toScreamingSnakeCase

/**
 * query 정보를 Map<String, String> 객체에 담아서 반환
 */
fun URI.queryParameters(): Map<String, String> {
    val query = this.query ?: return emptyMap()
    return query
        .split("&")
        .associate {
            // Limit 2 keeps '=' inside values; a pair without '=' gets an empty value, and a
            // repeated key keeps its last value.
            val parts = it.split("=", limit = 2)
            parts[0] to (parts.getOrNull(1) ?: "")
        }
}

/**
 * System Property 우선 Env 그리고 null 값
 */
fun resolveSystemVar(key: String): String? =
    System.getProperty(key)?.takeIf { it.isNotBlank() }
        ?: System.getenv(key.toScreamingSnakeCase())?.takeIf { it.isNotBlank() }
