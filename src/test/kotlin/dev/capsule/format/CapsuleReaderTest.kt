/*
 * Checks that CapsuleReader refuses bad capsules: read() fails on a wrong magic or version byte,
 * and explode() fails on a failed signature or a corrupted entry without creating the output
 * folder.
 */
package dev.capsule.format

import dev.capsule.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CapsuleReaderTest {
    @TempDir
    lateinit var tmp: File

    private val reader = CapsuleReader()
    private val keys = CapsuleSigning.generateKeyPair()

    /**
     * Every call writes the same x.cap, so a later pack replaces an earlier one.
     */
    private fun pack(signed: Boolean): File {
        val repo = File(tmp, "repo").apply { put("a/b/1/b-1.pom", "pom"); put("a/b/1/b-1.jar", "jar") }
        return File(tmp, "x.cap").also { CapsuleWriter(keys.private.takeIf { signed }).pack(repo, it) }
    }

    private fun assertRefused(cap: File, publicKey: java.security.PublicKey?) {
        val out = File(tmp, "out")
        assertThrows(CapsuleException::class.java) { reader.explode(reader.read(cap), out, publicKey) }
        assertFalse(out.exists(), "a refused capsule wrote files")
    }

    @Test
    fun `a wrong magic or version byte is refused`() {
        val bytes = pack(signed = false).readBytes()
        // Index 0 is the first magic byte and MAGIC.size is the version byte after it; either
        // change must fail in read() itself.
        for (i in listOf(0, CapsuleFormat.MAGIC.size)) {
            val bad = File(tmp, "bad$i.cap").apply { writeBytes(bytes.copyOf().also { it[i] = 9 }) }
            assertThrows(CapsuleException::class.java) { reader.read(bad) }
        }
    }

    @Test
    fun `a capsule that does not verify is refused before anything is written`() {
        val signed = pack(signed = true)
        assertRefused(signed, CapsuleSigning.generateKeyPair().public)
        assertRefused(pack(signed = false), keys.public)
    }

    @Test
    fun `a corrupted entry is refused before anything is written`() {
        val cap = pack(signed = false)
        val digest = CapsuleIo.sha256Hex("jar".toByteArray())
        val bytes = cap.readBytes()
        // ISO-8859-1 maps each byte to one char, so this string index is the digest's byte offset
        // in the file.
        val at = String(bytes, Charsets.ISO_8859_1).indexOf(digest)
        bytes[at] = (if (bytes[at] == '0'.code.toByte()) '1' else '0').code.toByte()
        cap.writeBytes(bytes)
        // Flipping a hex digit keeps both entries decodable, so the refusal must come from
        // explode's digest check, not from read.
        assertEquals(2, reader.read(cap).manifest.entries.size)
        assertRefused(cap, null)
    }
}
