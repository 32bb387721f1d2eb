/*
 * Stand-in for Gradle, the host that loads the settings plugin; Gradle itself is not rebuilt.
 * It plays Gradle's part for one settings script: a real root project from ProjectBuilder, a
 * Settings that answers only what CapsuleSettingsPlugin calls, and the settingsEvaluated and
 * rootProject hooks fired in Gradle's order.
 */
package dev.capsule.stubs

import dev.capsule.provision.CapsuleCoordinate
import dev.capsule.provision.CapsuleProvisioner
import dev.capsule.resolve.CapsuleResolveExtension
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.initialization.Settings
import org.gradle.api.initialization.resolve.DependencyResolutionManagement
import org.gradle.api.invocation.Gradle
import org.gradle.plugin.management.PluginManagementSpec
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import java.lang.reflect.Proxy
import java.util.Properties
import kotlin.system.exitProcess

/**
 * Applies the plugin to a settings script that declares a [store] repository, then
 * `capsule { sdk(sdk[, key]); fallback(fallback) }`; returns the root project.
 */
fun applySettings(userHome: File, store: File, sdk: String, key: String?, fallback: String?): Project {
    val project = ProjectBuilder.builder().withGradleUserHomeDir(userHome).build()
    val settingsEvaluated = mutableListOf<Action<Settings>>()
    val rootProject = mutableListOf<Action<Project>>()
    val gradle = proxy<Gradle> { name, args ->
        @Suppress("UNCHECKED_CAST")
        when (name) {
            "getGradleUserHomeDir" -> project.gradle.gradleUserHomeDir
            "settingsEvaluated" -> settingsEvaluated.add(args[0] as Action<Settings>).let { null }
            "rootProject" -> rootProject.add(args[0] as Action<Project>).let { null }
            else -> null
        }
    }
    val dependencies = proxy<DependencyResolutionManagement> { _, _ -> project.repositories }
    val plugins = proxy<PluginManagementSpec> { _, _ -> project.buildscript.repositories }
    val settings = proxy<Settings> { name, _ ->
        when (name) {
            "getExtensions" -> project.extensions
            "getGradle" -> gradle
            "getDependencyResolutionManagement" -> dependencies
            "getPluginManagement" -> plugins
            else -> null
        }
    }
    // As Gradle does for `plugins { id 'dev.capsule.resolve' }`: the id's descriptor names the class.
    val descriptor = Properties().apply {
        Plugin::class.java.getResourceAsStream("/META-INF/gradle-plugins/dev.capsule.resolve.properties").use { load(it) }
    }
    @Suppress("UNCHECKED_CAST")
    val plugin = project.objects.newInstance(Class.forName(descriptor.getProperty("implementation-class"))) as Plugin<Settings>
    plugin.apply(settings)

    // The settings script's body.
    settings.dependencyResolutionManagement.repositories.maven { it.name = "store"; it.url = store.toURI() }
    val capsule = project.extensions.getByType(CapsuleResolveExtension::class.java)
    if (key == null) capsule.sdk(sdk) else capsule.sdk(sdk, key)
    fallback?.let { capsule.fallback(it) }

    settingsEvaluated.forEach { it.execute(settings) }
    rootProject.forEach { it.execute(project) }
    return project
}

private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        answer(method.name, args ?: emptyArray())
    } as T

/** `<store> <g:a:v> [--key base64] [--fallback url] [--resolve g:a:v] [--user-home dir]` */
fun main(args: Array<String>) {
    fun option(flag: String) = args.indexOf(flag).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val userHome = File(option("--user-home") ?: "target/gradle-user-home")
    val project = applySettings(userHome, File(args[0]), args[1], option("--key"), option("--fallback"))
    for ((kind, repos) in listOf("dependencies" to project.repositories, "plugins" to project.buildscript.repositories)) {
        repos.forEach { println("$kind: ${it.name} ${(it as MavenArtifactRepository).url}") }
    }
    val provisioner = CapsuleProvisioner(File(userHome, "capsule/exploded"))
    val coordinate = CapsuleCoordinate.parse(args[1])
    println("provisioned: ${provisioner.isProvisioned(coordinate)} at ${provisioner.repoDir(coordinate)}")
    // As a build script's dependency on the module alone would resolve, through the same repositories.
    option("--resolve")?.let {
        val module = project.configurations.detachedConfiguration(project.dependencies.create(it)).apply { isTransitive = false }
        println("resolved $it: ${module.singleFile}")
    }
    // Gradle ends its process when the build is done; its worker threads would keep this one alive.
    exitProcess(0)
}
