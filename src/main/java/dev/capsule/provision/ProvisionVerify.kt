/*
 * Runs an end-to-end self-check of CapsuleProvisioner inside a temporary directory that is deleted
 * whatever the outcome. A synthetic two-module repo is packed and signed with a fresh key pair,
 * then provisioned cold and then warm under one root. The warm call is judged by the completion
 * marker's unchanged modification time. A second provisioner under a separate root receives an
 * unrelated public key and must throw CapsuleException while leaving no files behind. A failed
 * check throws IllegalStateException through the local fail helper, and success prints a summary.
 */
package dev.capsule.provision

import dev.capsule.format.CapsuleException
import dev.capsule.format.CapsuleSigning
import dev.capsule.format.CapsuleWriter
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

/**
 * Self-check: builds a small synthetic repo, signs it into a `.cap`, provisions
 * it twice to prove the warm cache is honoured, and proves a wrong key is
 * rejected without leaving a partial repo.
 */
fun main() {
    val tmp = Files.createTempDirectory("capsule-provision-verify").toFile()
    try {
        val src = File(tmp, "src-repo").apply { mkdirs() }
        writeSyntheticRepo(src)

        val keyPair = CapsuleSigning.generateKeyPair()
        val cap = File(tmp, "acme-sdk.cap")
        CapsuleWriter(keyPair.private).pack(src, cap)

        val coordinate = CapsuleCoordinate.parse("com.acme:acme-sdk:1.0")
        val root = File(tmp, "exploded")
        val provisioner = CapsuleProvisioner(root)

        fun fail(msg: String): Nothing = throw IllegalStateException(msg)

        // Cold provision: explodes + verifies.
        val repo1 = provisioner.provision(coordinate, cap, keyPair.public)
        // The marker sits beside the repo dir inside the unit dir, so it is found through repo1's
        // parent.
        val marker = File(repo1.parentFile, ".complete")
        if (!marker.isFile) fail("completion marker not written")
        if (!sameTree(src, repo1)) fail("provisioned repo does not match source")

        // Warm provision: must reuse (marker untouched, returns same dir).
        val mtime = marker.lastModified()
        val repo2 = provisioner.provision(coordinate, cap, keyPair.public)
        if (repo2 != repo1) fail("warm provision returned a different path")
        if (marker.lastModified() != mtime) fail("warm provision re-exploded (marker changed)")

        // Wrong key: rejected, and the partial staging dir must not leak in.
        val badRoot = File(tmp, "exploded-bad")
        val rejected = runCatching {
            CapsuleProvisioner(badRoot).provision(
                coordinate,
                cap,
                CapsuleSigning.generateKeyPair().public,
            )
        }.exceptionOrNull()
        if (rejected !is CapsuleException) fail("wrong key was not rejected: $rejected")
        // Only files are checked because provision's mkdirs can leave empty directories under
        // badRoot even after the staging dir is removed.
        if (badRoot.walkTopDown().any { it.isFile }) fail("rejected provision left files behind")

        // A different version materializes into its own dir.
        val otherCoord = coordinate.copy(version = "2.0")
        // repoDir only computes the path, so version 2.0 is never provisioned here.
        val other = provisioner.repoDir(otherCoord)
        if (other == repo1) fail("version addressing collided across versions")

        // Two modules with three files each give 6.
        val n = src.walkTopDown().count { it.isFile }
        println("PROVISION SELF-CHECK: PASS")
        println("  cold provision   : $n files exploded, signature verified")
        println("  warm provision   : reused (no re-explode)")
        println("  wrong key        : rejected, no partial repo")
        println("  repo path        : ${repo1.relativeTo(tmp)}")
    } finally {
        tmp.deleteRecursively()
    }
}

private fun writeSyntheticRepo(repo: File) {
    for (m in listOf("core", "utils")) {
        val dir = "com/acme/$m/1.0"
        repo.writeRepoFile("$dir/$m-1.0.pom", "<project>$m</project>".toByteArray())
        repo.writeRepoFile("$dir/$m-1.0.module", """{"module":"$m"}""".toByteArray())
        // XOR with the module name's length (4 or 5) makes the two jars' bytes differ.
        repo.writeRepoFile("$dir/$m-1.0.jar", ByteArray(2048) { (it xor m.length).toByte() })
    }
}

private fun File.writeRepoFile(path: String, bytes: ByteArray): File =
    File(this, path).also { it.parentFile.mkdirs(); it.writeBytes(bytes) }

private fun sameTree(a: File, b: File): Boolean {
    // Invariant separators keep the keys comparable across platforms, and hashing each file
    // compares content rather than just names.
    fun index(root: File): Map<String, String> = root.walkTopDown()
        .filter { it.isFile }
        .associate { it.relativeTo(root).invariantSeparatorsPath to sha256Hex(it) }
    return index(a) == index(b)
}

private fun sha256Hex(f: File): String {
    val dig = MessageDigest.getInstance("SHA-256").digest(f.readBytes())
    return dig.joinToString("") { "%02x".format(it) }
}
