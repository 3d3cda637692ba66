// Stand-in for AWS CodeArtifact: a loopback server that answers GetAuthorizationToken with a new random token.
package stubs

import com.miriria.queryParameters

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.UUID

fun startCodeArtifactStub(port: Int): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/v1/authorization-token") { exchange ->
            val query = exchange.requestURI.queryParameters()
            // Only the SigV4 header prefix is checked here, unlike CodeArtifact, which verifies
            // the signature before issuing a token.
            val signed = exchange.requestHeaders.getFirst("Authorization")?.startsWith("AWS4-HMAC-SHA256 ") == true
            if (!signed || query["domain"] == null || query["domain-owner"] == null) {
                exchange.sendResponseHeaders(403, -1)
            } else {
                val token = UUID.randomUUID()
                val expiration = System.currentTimeMillis() / 1000 + query["duration"]!!.toLong()
                val body = """{"authorizationToken":"$token","expiration":$expiration}""".toByteArray()
                println("token issued: domain=${query["domain"]} owner=${query["domain-owner"]} token=$token")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        start()
    }

fun main(args: Array<String>) {
    startCodeArtifactStub(args[0].toInt())
}
