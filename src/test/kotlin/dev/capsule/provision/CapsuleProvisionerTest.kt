/*
 * Covers provisioning a capsule that changed under an unchanged coordinate, and how
 * CapsuleCoordinate.parse splits and trims its text.
 */
package dev.capsule.provision

import dev.capsule.format.CapsuleWriter
import dev.capsule.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CapsuleProvisionerTest {
    @TempDir
    lateinit var tmp: File

    @Test
    fun `a changed capfile under the same coordinate is exploded again`() {
        val coordinate = CapsuleCoordinate.parse("com.acme:sdk:1.0")
        val provisioner = CapsuleProvisioner(File(tmp, "cache"))
        val repo = File(tmp, "src")
        val cap = File(tmp, "sdk.cap")
        repo.put("f.txt", "one")
        CapsuleWriter().pack(repo, cap)
        provisioner.provision(coordinate, cap)
        repo.put("f.txt", "two")
        CapsuleWriter().pack(repo, cap)
        // The coordinate and capsule path stay the same while the content changes, so the second
        // call must return the new text; a result reused on the coordinate alone would fail here.
        assertEquals("two", File(provisioner.provision(coordinate, cap), "f.txt").readText())
    }

    @Test
    fun `coordinates are three trimmed non-blank parts`() {
        assertEquals(CapsuleCoordinate("com.acme", "sdk", "1.0"), CapsuleCoordinate.parse(" com.acme : sdk : 1.0"))
        // Too few parts, an empty part and too many parts must each throw.
        for (bad in listOf("a:b", "a::c", "a:b:c:d")) {
            assertThrows(IllegalArgumentException::class.java, { CapsuleCoordinate.parse(bad) }, bad)
        }
    }
}
