/*
 * Checks token expiry, parsing endpoints from URLs, and, end to end, that the plugin shares one
 * token among repositories of the same endpoint. The end-to-end test learns which tokens were
 * issued from the stub's printed lines, so it captures System.out while repositories are
 * configured.
 */
package com.miriria.codeartifact

import com.miriria.codeartifact.CachedCodeArtifactTokenService.TokenModel
import com.miriria.codeartifact.model.CodeArtifactEndpoint
import com.miriria.useTestProfile

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.URI

import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import stubs.startCodeArtifactStub

private const val URL = "https://my-domain-123456789012.d.codeartifact.eu-west-1.amazonaws.com/maven/"

class CodeArtifactTest {

    @Test
    fun isTokenExpired() {
        assertFalse(TokenModel("t", System.currentTimeMillis()).isTokenExpired())
        // A token issued just over 11 hours ago counts as expired, while one issued now does not.
        assertTrue(TokenModel("t", System.currentTimeMillis() - 11 * 3600 * 1000 - 1).isTokenExpired())
    }

    @Test
    fun endpointFromUrl() {
        assertEquals(
            CodeArtifactEndpoint("my-domain", "123456789012", "eu-west-1", "dev"),
            CodeArtifactEndpoint.fromUrl(URI("$URL?profile=dev")),
        )
        assertNull(CodeArtifactEndpoint.fromUrl(URI(URL))!!.profile)
        assertNull(CodeArtifactEndpoint.fromUrl(URI("https://example.com/maven2/")))
    }

    @Test
    fun `the plugin gives CodeArtifact repositories one issued token per endpoint`() {
        val stub = startCodeArtifactStub(0)
        // Sends the SDK's CodeArtifact calls to the stub; port 0 lets the OS choose a free port.
        System.setProperty("aws.endpointUrlCodeartifact", "http://127.0.0.1:${stub.address.port}")
        useTestProfile()
        val stdout = System.out
        val out = ByteArrayOutputStream()
        System.setOut(PrintStream(out, true))

        val project = ProjectBuilder.builder().build()
        // Declared before apply, to show existing repositories get credentials too.
        val first = project.repositories.maven { it.setUrl("${URL}a/?profile=test") }
        project.pluginManager.apply("com.miriria.codeartifact")
        val (second, other, plain) = listOf("${URL}b/", URL.replace("my-", "other-"), "https://example.com/")
            .map { repositoryUrl -> project.repositories.maven { it.setUrl("$repositoryUrl?profile=test") } }
        System.setOut(stdout)
        stub.stop(0)

        // Exactly two tokens are expected. a and b share one endpoint, other differs by domain,
        // and plain is no CodeArtifact URL, so it gets no password.
        val (token, otherToken) = Regex("token=(.+)")
            .findAll(out.toString())
            .map { it.groupValues[1] }
            .toList()
        assertEquals("aws", first.credentials.username)
        assertEquals(
            listOf(token, token, otherToken, null),
            listOf(first, second, other, plain).map { it.credentials.password },
        )
    }
}
