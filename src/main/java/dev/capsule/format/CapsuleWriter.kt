package dev.capsule.format

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.PrivateKey
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

/**
 * Produces a `.cap` from a Maven repository directory.
 *
 * The files are concatenated grouped by the part of their file name after the
 * first dot, and within a group sorted by relative path. The concatenation is
 * then compressed as a single raw deflate stream and optionally signed.
 */
class CapsuleWriter(private val signer: PrivateKey? = null) {

    fun pack(repoDir: File, out: File, archiveCoordinate: String? = null): CapsuleManifest {
        require(repoDir.isDirectory) { "not a directory: $repoDir" }

        val files = repoDir.walkTopDown()
            .filter { it.isFile }
            .map { it to it.relativeTo(repoDir).invariantSeparatorsPath }
            .sortedWith(compareBy({ orderKey(it.second) }, { it.second }))
            .toList()
        require(files.isNotEmpty()) { "no files under $repoDir" }

        // 1. Concatenate the raw payload and record every entry.
        val payload = ByteArrayOutputStream()
        val entries = ArrayList<CapsuleEntry>(files.size)
        // Offsets count from the start of the uncompressed payload; sizes 10 and 4 give offsets 0
        // and 10.
        var offset = 0L
        for ((file, rel) in files) {
            val bytes = file.readBytes()
            entries += CapsuleEntry(rel, offset, bytes.size.toLong(), CapsuleIo.sha256Hex(bytes))
            payload.write(bytes)
            offset += bytes.size
        }

        val manifest = CapsuleManifest(CapsuleFormat.FORMAT_VERSION, entries, archiveCoordinate)
        val manifestBytes = manifest.encode()

        // 2. Compress the whole concatenation as one deflate stream (no zip
        //    headers).
        val compressed = deflate(payload.toByteArray())

        // 3. Sign the version byte, manifest and compressed payload together.
        val signature = signer?.let { CapsuleSigning.sign(it, signedSpan(manifestBytes, compressed)) } ?: ByteArray(0)

        out.parentFile?.mkdirs()
        DataOutputStream(out.outputStream().buffered()).use { d ->
            d.write(CapsuleFormat.MAGIC)
            d.writeByte(CapsuleFormat.FORMAT_VERSION)
            CapsuleIo.writeSection(d, manifestBytes)
            // Without a signer this is an empty section.
            CapsuleIo.writeSection(d, signature)
            // DataOutputStream writes this length as 8 big-endian bytes.
            d.writeLong(compressed.size.toLong())
            d.write(compressed)
        }
        return manifest
    }

    /** Raw (headerless) deflate at the highest compression level. */
    private fun deflate(data: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.BEST_COMPRESSION, true)
        val bos = ByteArrayOutputStream(data.size / 2 + 64)
        DeflaterOutputStream(bos, deflater, 1 shl 16).use { it.write(data) }
        // A deflater passed in is not ended when the stream closes, so its native memory is freed
        // here.
        deflater.end()
        return bos.toByteArray()
    }

    /**
     * The group a file is sorted into: everything after the first dot of its
     * file name, or empty when there is none.
     */
    private fun orderKey(rel: String): String {
        val base = rel.substringAfterLast('/')
        // Only the first dot counts, so dots in the version take part: "core-1.0.jar.sha1" gives
        // "0.jar.sha1", and a name with no dot gives "" and sorts first.
        return base.substringAfter('.', "")
    }

    companion object {
        /** Exactly the bytes the signature covers: version byte, manifest, compressed payload. */
        fun signedSpan(manifestBytes: ByteArray, compressedPayload: ByteArray): ByteArray {
            val out = ByteArray(1 + manifestBytes.size + compressedPayload.size)
            // The leading byte is the version byte written to the file, so the signature covers the
            // version as stored.
            out[0] = CapsuleFormat.FORMAT_VERSION.toByte()
            System.arraycopy(manifestBytes, 0, out, 1, manifestBytes.size)
            System.arraycopy(compressedPayload, 0, out, 1 + manifestBytes.size, compressedPayload.size)
            return out
        }
    }
}
