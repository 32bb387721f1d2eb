/*
 * Drives the command line: keygen, pack, explode and sbom run in this JVM through main and are
 * judged by the files left under tmp, while usage errors run in a child JVM so that exit status
 * and stderr can be read.
 */
package dev.capsule.format

import dev.capsule.put
import dev.capsule.runJava
import dev.capsule.tree
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CapsuleCliTest {
    @TempDir
    lateinit var tmp: File

    private fun cli(vararg args: String) = main(arrayOf(*args))

    /**
     * lib has a pom, a jar and a .sha1 sidecar, and tool only a pom, which the SBOM test relies on
     * for two components and one jar hash.
     */
    private fun repo(): File = File(tmp, "repo").apply {
        put("org/example/lib/2.1/lib-2.1.pom", "<project/>")
        put("org/example/lib/2.1/lib-2.1.jar", "jar bytes")
        put("org/example/lib/2.1/lib-2.1.jar.sha1", "0123")
        put("org/example/tool/0.3/tool-0.3.pom", "<project/>")
    }

    @Test
    fun `keygen writes a key pair that signs and verifies`() {
        cli("keygen", "$tmp/k/priv.der", "$tmp/k/pub.der")
        val private = CapsuleSigning.privateKeyFromPkcs8(File(tmp, "k/priv.der").readBytes())
        val public = CapsuleSigning.publicKeyFromX509(File(tmp, "k/pub.der").readBytes())
        // Passes only if the two files, read back as PKCS#8 and X.509, hold the two halves of one
        // key pair.
        assertTrue(CapsuleSigning.verify(public, byteArrayOf(1, 2), CapsuleSigning.sign(private, byteArrayOf(1, 2))))
    }

    @Test
    fun `pack then explode with the key gives the tree back`() {
        val repo = repo()
        cli("keygen", "$tmp/priv.der", "$tmp/pub.der")
        cli("pack", "$repo", "$tmp/sdk.cap", "--key", "$tmp/priv.der", "--archive", "org.example:sdk:1.0")
        val container = CapsuleReader().read(File(tmp, "sdk.cap"))
        assertTrue(container.isSigned)
        assertEquals("org.example:sdk:1.0", container.manifest.archiveCoordinate)

        // tree() compares relative paths and text, so every file must come back unchanged, the
        // .sha1 sidecar included.
        cli("explode", "$tmp/sdk.cap", "$tmp/out", "--pub", "$tmp/pub.der")
        assertEquals(repo.tree(), File(tmp, "out").tree())
    }

    @Test
    fun `sbom lists each module once with its jar hash and the archive as the document's component`() {
        cli("pack", "${repo()}", "$tmp/sdk.cap", "--archive", "org.example:sdk:1.0")
        cli("sbom", "$tmp/sdk.cap", "$tmp/bom.json")
        val json = File(tmp, "bom.json").readText()
        assertTrue(json.contains("\"bomFormat\": \"CycloneDX\""))
        // The archive coordinate has three parts, so it is written as a full component with a
        // group, not in the name-only form.
        assertTrue(json.contains("\"metadata\": {\"component\": {\"type\": \"library\", \"group\": \"org.example\", \"name\": \"sdk\""))
        // lib's three files collapse into one component and tool appears without a jar, giving
        // exactly two purls.
        assertEquals(2, Regex("\"purl\": \"pkg:maven/org.example/(lib@2.1|tool@0.3)\"").findAll(json).count())
        assertTrue(json.contains(CapsuleIo.sha256Hex("jar bytes".toByteArray())))
    }

    @Test
    fun `usage errors print to stderr and exit with status 2`() {
        for ((args, message) in listOf(
            emptyList<String>() to "usage: pack|explode|keygen|sbom",
            listOf("unpack") to "usage:",
            listOf("pack", "repo") to "missing argument: out.cap",
        )) {
            val (status, _, stderr) = runJava("dev.capsule.format.CapsuleCliKt", *args.toTypedArray())
            assertEquals(2, status, "$args")
            assertTrue(stderr.startsWith(message), stderr)
        }
    }
}
