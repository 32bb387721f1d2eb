package dev.capsule.provision

import dev.capsule.format.CapsuleReader
import java.io.File
import java.security.MessageDigest
import java.security.PublicKey

/**
 * Lazy provisioning of capsules into a repo layout under [rootDir], one
 * directory per `group/artifact/version`.
 *
 * [provision] touches only the requested capsule, and a warm cache checks a
 * completion marker holding the capfile digest instead of re-exploding.
 */
class CapsuleProvisioner(
    private val rootDir: File,
    private val reader: CapsuleReader = CapsuleReader(),
) {
    /**
     * Returns the capsule's provisioned repo directory, exploding it on a cold
     * cache or when the capfile digest no longer matches the marker.
     */
    fun provision(
        coordinate: CapsuleCoordinate,
        capFile: File,
        publicKey: PublicKey? = null,
    ): File {
        val digest = sha256(capFile)
        val unitDir = unitDir(coordinate)
        val repoDir = File(unitDir, REPO)
        val marker = File(unitDir, MARKER)

        // Warm cache only when the marker holds this capfile's digest; a rebuilt capfile under the
        // same coordinate is exploded again.
        if (marker.isFile && marker.readText().trim() == digest) return repoDir

        // Cold (or digest-changed) cache: explode into a sibling staging dir,
        // then rename it into place.
        val stagingParent = unitDir.parentFile.apply { mkdirs() }
        // The pid and nanoTime suffix keep concurrent processes, or repeated calls, from sharing
        // one staging directory.
        val staging = File(
            stagingParent,
            ".staging-${unitDir.name}-${ProcessHandle.current().pid()}-${System.nanoTime()}",
        )
        staging.deleteRecursively()
        try {
            val container = reader.read(capFile)
            reader.explode(container, File(staging, REPO), publicKey)
            // The marker is written last, so a marker in the unit dir means the repo beside it was
            // fully exploded.
            File(staging, MARKER).writeText(digest)

            // Any stale or partial unit dir is removed first, so the rename does not land on an
            // existing target.
            if (unitDir.exists()) unitDir.deleteRecursively()
            if (!staging.renameTo(unitDir)) {
                // If the rename fails, fall back to a copy of the fully written staging dir.
                staging.copyRecursively(unitDir, overwrite = true)
            }
        } finally {
            // After a successful rename this has nothing left to delete. After a failed read or
            // explode, it removes the partial staging tree.
            staging.deleteRecursively()
        }
        return repoDir
    }

    /** The provisioned repo path for [coordinate] without provisioning it. */
    fun repoDir(coordinate: CapsuleCoordinate): File = File(unitDir(coordinate), REPO)

    /**
     * This checks only that the marker exists. It does not compare the marker against any capfile
     * digest.
     */
    fun isProvisioned(coordinate: CapsuleCoordinate): Boolean = markerFile(coordinate).isFile

    /**
     * Each coordinate part is one path level, e.g. root/com.acme/acme-sdk/1.0. Dots in the group
     * are kept.
     */
    private fun unitDir(coordinate: CapsuleCoordinate): File =
        File(rootDir, "${coordinate.group}/${coordinate.artifact}/${coordinate.version}")

    private fun markerFile(coordinate: CapsuleCoordinate): File =
        File(unitDir(coordinate), MARKER)

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // 32 digest bytes become 64 lowercase hex chars, the same form the marker stores.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val REPO = "repo"
        const val MARKER = ".complete"
    }
}
