/*
 * Runs GradleHost in a child JVM against a store holding a signed capsule of com.acme:core:1.0,
 * plus a fallback repository with the same module. Each jar's text is the name of its source
 * folder, so the resolved file shows which repository served it.
 */
package dev.capsule.resolve

import dev.capsule.format.CapsuleSigning
import dev.capsule.format.CapsuleWriter
import dev.capsule.put
import dev.capsule.runJava
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.security.PublicKey
import java.util.Base64

/** The plugin as the Gradle stand-in in stubs/ applies it, started as the README starts it. */
class CapsuleSettingsPluginTest {
    @TempDir
    lateinit var tmp: File

    /**
     * Signs the store's capsule; a test that needs verification to fail passes another pair's
     * public key instead.
     */
    private val keys = CapsuleSigning.generateKeyPair()

    private fun pom(artifact: String) = "<project><modelVersion>4.0.0</modelVersion><groupId>com.acme</groupId>" +
        "<artifactId>$artifact</artifactId><version>1.0</version></project>"

    /** A store holding the signed SDK capsule, and a fallback holding the same module. */
    private fun store(): File {
        // Both folders get identical POMs but jars whose text is the folder name.
        for (name in listOf("sdk", "fallback")) {
            File(tmp, name).apply { put("com/acme/core/1.0/core-1.0.pom", pom("core")); put("com/acme/core/1.0/core-1.0.jar", name) }
        }
        val store = File(tmp, "store")
        // The capsule goes at the SDK coordinate's Maven path in the store, next to its pom.
        CapsuleWriter(keys.private).pack(File(tmp, "sdk"), File(store, "com/acme/acme-sdk/1.0/acme-sdk-1.0.cap"))
        store.put("com/acme/acme-sdk/1.0/acme-sdk-1.0.pom", pom("acme-sdk"))
        return store
    }

    /** Runs the build against [store] and returns what it printed; the module's jar holds its repo's name. */
    private fun build(store: File, key: PublicKey): String {
        // Arguments follow GradleHost's usage line: the key as base64 of its X.509 encoding, and
        // the fallback as a file URL.
        val (status, stdout, stderr) = runJava(
            "dev.capsule.stubs.GradleHostKt", "$store", "com.acme:acme-sdk:1.0",
            "--key", Base64.getEncoder().encodeToString(key.encoded),
            "--fallback", File(tmp, "fallback").toURI().toString(),
            "--resolve", "com.acme:core:1.0", "--user-home", "$tmp/home",
        )
        assertEquals(0, status, stderr)
        // Each repository line reads `<kind>: <name> <url>`, so the second token is the name.
        val repos = stdout.lines().filter { it.startsWith("dependencies:") || it.startsWith("plugins:") }.map { it.split(' ')[1] }
        // Every test expects this order whether or not the capsule verified: the store first,
        // then, for dependencies and for plugins alike, the capsule repository ahead of the
        // fallback.
        assertEquals(
            listOf("store", "capsule-com.acme-acme-sdk", "capsule-fallback-0", "capsule-plugins-com.acme-acme-sdk", "capsule-plugins-fallback-0"),
            repos,
        )
        return stdout
    }

    private fun resolved(stdout: String) = File(stdout.lines().single { it.startsWith("resolved ") }.substringAfter(": ")).readText()

    @Test
    fun `a signed capsule is provisioned and serves the SDK's modules`() {
        val stdout = build(store(), keys.public)
        assertEquals("sdk", resolved(stdout))
        assertTrue(File(tmp, "home/capsule/exploded/com.acme/acme-sdk/1.0/.complete").isFile)
    }

    @Test
    fun `a capsule that fails verification falls back with a warning`() {
        val stdout = build(store(), CapsuleSigning.generateKeyPair().public)
        assertEquals("fallback", resolved(stdout))
        assertTrue(stdout.contains("Capsule: fast-path unavailable for com.acme:acme-sdk:1.0"), stdout)
    }

    @Test
    fun `an SDK already provisioned is not resolved again`() {
        build(store(), keys.public)
        // With the store gone and a missing folder in its place, only the copy already exploded
        // under home can serve core.
        File(tmp, "store").deleteRecursively()
        val stdout = build(File(tmp, "empty"), keys.public)
        assertEquals("sdk", resolved(stdout))
        assertFalse(stdout.contains("fast-path unavailable"), stdout)
    }
}
