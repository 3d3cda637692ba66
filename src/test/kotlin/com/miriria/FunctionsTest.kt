/*
 * Tests the com.miriria helpers: query parsing, property-then-environment lookup and loading a
 * named AWS profile. useTestProfile makes the SDK read a temporary credentials file holding only
 * the test profile.
 */
package com.miriria

import java.io.File
import java.net.URI

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

import software.amazon.awssdk.core.exception.SdkClientException

class FunctionsTest {

    @Test
    fun queryParameters() {
        // Only the first = splits key from value. A key without = maps to an empty string, and a
        // repeated key keeps its last value, so k gives 2.
        assertEquals(mapOf("a" to "b=c", "f" to "", "k" to "2"), URI("http://h/?a=b=c&f&k=1&k=2").queryParameters())
        assertEquals(emptyMap<String, String>(), URI("http://h/").queryParameters())
    }

    @Test
    fun resolveSystemVar() {
        System.setProperty("path", "p")
        assertEquals("p", resolveSystemVar("path"))
        // A blank property counts as unset, so the lookup falls through to the environment, here
        // PATH.
        System.setProperty("path", " ")
        assertEquals(System.getenv("PATH"), resolveSystemVar("path"))
        assertNull(resolveSystemVar("noSuchVariable"))
    }

    @Test
    fun getAwsCredentials() {
        useTestProfile()
        assertEquals("AKID", getAwsCredentials("test").accessKeyId())
        // A profile absent from the credentials file makes the SDK throw.
        assertThrows<SdkClientException> { getAwsCredentials("missing") }
    }
}

fun useTestProfile() {
    val file = File.createTempFile("credentials", "")
    file.writeText("[test]\naws_access_key_id = AKID\naws_secret_access_key = secret\n")
    System.setProperty("aws.sharedCredentialsFile", file.path)
}
