/*
 * Checks how componentsOf groups Maven paths, using a manifest built in memory.
 */
package dev.capsule.format

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CapsuleSbomTest {
    @Test
    fun `files and sidecars group into one component per coordinate`() {
        // maven-metadata.xml and the toml path must be skipped: the first fails the
        // artifact-version name test, and the second has too few segments.
        val paths = mapOf(
            "com/acme/core/1.0/core-1.0.jar" to "jarsha",
            "com/acme/core/1.0/core-1.0.jar.sha1" to "s1",
            "com/acme/core/1.0/core-1.0.pom" to "pomsha",
            "com/acme/core/2.0/core-2.0.pom" to "p2",
            "com/acme/core/maven-metadata.xml" to "m",
            "gradle/libs.versions.toml" to "t",
        )
        val manifest = CapsuleManifest(1, paths.map { (p, sha) -> CapsuleEntry(p, 0, 0, sha) })
        // The list is sorted by purl, and 1.0 keeps the jar's digest even though its pom comes
        // later.
        assertEquals(
            listOf(MavenComponent("com.acme", "core", "1.0", "jarsha"), MavenComponent("com.acme", "core", "2.0", null)),
            CapsuleSbom.componentsOf(manifest),
        )
    }
}
