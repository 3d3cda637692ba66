/*
 * Gradle build service that keeps CodeArtifact authorization tokens in memory, keyed by domain
 * owner, domain and profile, so repeated getToken calls in a build reuse one token until it is
 * older than 11 hours. A missing or stale entry triggers getAuthToken, which builds a short-lived
 * CodeArtifact client from the supplied credentials and asks for a 12-hour token. close empties
 * the cache when Gradle disposes of the service.
 */
package com.miriria.codeartifact

import com.miriria.codeartifact.model.CodeArtifactEndpoint

import java.util.concurrent.ConcurrentHashMap

import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

import software.amazon.awssdk.auth.credentials.AwsCredentials
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.codeartifact.CodeartifactClient
import software.amazon.awssdk.services.codeartifact.model.GetAuthorizationTokenRequest

abstract class CachedCodeArtifactTokenService : BuildService<BuildServiceParameters.None>, AutoCloseable {

    data class TokenModel(
        val token: String,
        val lastUpdated: Long,
    ) {

        /**
         * A token counts as expired after 11 hours even though it is requested for 12, which
         * leaves an hour of margin; for example, one fetched 11h01m ago is refreshed.
         */
        fun isTokenExpired(): Boolean =
            System
                .currentTimeMillis()
                .let { it - lastUpdated } > 11 * 3600 * 1000 // usable 12 hours but expired in 11 hours
    }

    private val cachedTokenModels = ConcurrentHashMap<String, TokenModel>()

    fun getToken(
        endpoint: CodeArtifactEndpoint,
        credentials: AwsCredentials,
    ): String {
        // Region is not part of the key, so endpoints that differ only in region share one cached
        // token.
        val cacheKey = "${endpoint.domainOwner}:${endpoint.domain}:${endpoint.profile}"

        // compute runs atomically per key, so concurrent callers with the same key trigger at most
        // one token request while that key is locked.
        return cachedTokenModels
            .compute(cacheKey) { _, existingTokenModel ->
                if (existingTokenModel == null || existingTokenModel.isTokenExpired()) {
                    TokenModel(
                        token = getAuthToken(endpoint, credentials),
                        lastUpdated = System.currentTimeMillis(),
                    )
                } else {
                    existingTokenModel
                }
            }?.token!!
    }

    private fun getAuthToken(
        endpoint: CodeArtifactEndpoint,
        credentials: AwsCredentials,
    ): String =
        CodeartifactClient
            .builder()
            .region(Region.of(endpoint.region))
            .credentialsProvider(
                object : AwsCredentialsProvider {
                    // Hands the client the credentials that were already resolved instead of
                    // letting it resolve its own.
                    override fun resolveCredentials(): AwsCredentials = credentials
                },
            )
            .build()
            .use {
                val getTokenRequest = GetAuthorizationTokenRequest
                    .builder()
                    .domain(endpoint.domain)
                    .domainOwner(endpoint.domainOwner)
                    .durationSeconds(3600L * 12)
                    .build()

                it.getAuthorizationToken(getTokenRequest).authorizationToken()
            }

    override fun close() {
        cachedTokenModels.clear()
    }
}
