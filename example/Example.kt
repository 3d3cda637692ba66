// Does Gradle's part: applies the plugin to a ProjectBuilder project with a Maven repository per URL argument.
package example

import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    val project = ProjectBuilder.builder().build()
    project.pluginManager.apply("com.miriria.codeartifact")
    args.forEach { url -> project.repositories.maven { it.setUrl(url) } }
    project.repositories.withType(MavenArtifactRepository::class.java).forEach {
        println("${it.url} ${it.credentials.username} ${it.credentials.password}")
    }
}
