package com.miriria.codeartifact.model

import com.miriria.queryParameters

import java.net.URI

/**
 * CodeArtifact Maven repository 의 domain, owner, region 과 URL query 의 profile
 */
data class CodeArtifactEndpoint(
    val domain: String,
    val domainOwner: String,
    val region: String,
    val profile: String?,
) {

    companion object {
        private val hostPattern = Regex("""(.+)-(\d{12})\.d\.codeartifact\.([a-z0-9-]+)\.amazonaws\.com""")

        /**
         * `<domain>-<domainOwner>.d.codeartifact.<region>.amazonaws.com` 이 아닌 URL 은 null
         */
        fun fromUrl(url: URI): CodeArtifactEndpoint? =
            hostPattern
                .matchEntire(url.host ?: "")
                ?.destructured
                ?.let { (domain, domainOwner, region) ->
                    CodeArtifactEndpoint(domain, domainOwner, region, url.queryParameters()["profile"])
                }
    }
}
