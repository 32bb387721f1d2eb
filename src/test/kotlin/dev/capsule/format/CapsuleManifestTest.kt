/*
 * Five texts that CapsuleManifest.decode must reject with IllegalArgumentException: two bad first
 * lines, a missing count, a count larger than the lines given, and a line one field short.
 */
package dev.capsule.format

import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class CapsuleManifestTest {
    @Test
    fun `malformed manifests are rejected`() {
        for (text in listOf(
            "zip/1\n0\n",
            "capsule/x\n0\n",
            "capsule/1\n",
            "capsule/1\n3\n0\t1\tab\tp\n",
            "capsule/1\n1\n0\t1\tab\n",
        )) {
            assertThrows(IllegalArgumentException::class.java, { CapsuleManifest.decode(text.toByteArray()) }, text)
        }
    }
}
