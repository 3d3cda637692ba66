/*
 * Gives every Maven repository whose URL parses as a CodeArtifact endpoint the username aws and a
 * password from a token service registered once per build. The password is fetched with AWS
 * credentials for the URL's profile parameter. Repositories with other URLs are left untouched.
 */
package com.miriria.codeartifact

import com.miriria.codeartifact.model.CodeArtifactEndpoint
import com.miriria.getAwsCredentials

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.MavenArtifactRepository

/**
 * CodeArtifact Maven repository 마다 build 공용 token service 의 token 을 password 로 넣는다
 */
class CodeArtifactPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        // registerIfAbsent returns the existing registration when another project in the build has
        // already registered this name.
        val tokenService = project
            .gradle
            .sharedServices
            .registerIfAbsent("codeArtifactToken", CachedCodeArtifactTokenService::class.java) {}

        // configureEach also reaches repositories declared before apply, not just ones added
        // later.
        project
            .repositories
            .withType(MavenArtifactRepository::class.java)
            .configureEach { repository ->
                val endpoint = CodeArtifactEndpoint.fromUrl(repository.url) ?: return@configureEach
                repository.credentials {
                    it.username = "aws"
                    it.password = tokenService
                        .get()
                        .getToken(endpoint, getAwsCredentials(endpoint.profile))
                }
            }
    }
}
