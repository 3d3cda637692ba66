package com.miriria.codeartifact

import com.miriria.codeartifact.CachedCodeArtifactTokenService.TokenModel
import com.miriria.codeartifact.model.CodeArtifactEndpoint

import java.net.URI

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CodeArtifactTest {

    @Test
    fun isTokenExpired() {
        assertFalse(TokenModel("t", System.currentTimeMillis()).isTokenExpired())
        assertTrue(TokenModel("t", System.currentTimeMillis() - 11 * 3600 * 1000 - 1).isTokenExpired())
    }

    @Test
    fun endpointFromUrl() {
        val url = "https://my-domain-123456789012.d.codeartifact.eu-west-1.amazonaws.com/maven/r/"
        assertEquals(
            CodeArtifactEndpoint("my-domain", "123456789012", "eu-west-1", "dev"),
            CodeArtifactEndpoint.fromUrl(URI("$url?profile=dev")),
        )
        assertNull(CodeArtifactEndpoint.fromUrl(URI(url))!!.profile)
        assertNull(CodeArtifactEndpoint.fromUrl(URI("https://example.com/maven2/")))
    }
}
