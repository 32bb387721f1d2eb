package dev.capsule.format

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.security.PublicKey
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

/**
 * Reads what [CapsuleWriter] writes: magic, version byte, manifest section, signature section,
 * payload length and the compressed payload.
 */
class CapsuleReader {

    /** Parses [file]; the payload stays compressed, so a tampered one still reads and fails [verify]. */
    fun read(file: File): CapsuleContainer =
        DataInputStream(file.inputStream().buffered()).use { d ->
            val magic = ByteArray(CapsuleFormat.MAGIC.size)
            d.readFully(magic)
            if (!magic.contentEquals(CapsuleFormat.MAGIC)) throw CapsuleException("not a capsule: ${file.name}")
            val version = d.readUnsignedByte()
            if (version != CapsuleFormat.FORMAT_VERSION) throw CapsuleException("unsupported capsule version $version")
            val manifestBytes = CapsuleIo.readSection(d)
            val signature = CapsuleIo.readSection(d)
            val length = d.readLong()
            if (length !in 0..Int.MAX_VALUE) throw CapsuleException("bad payload length $length")
            val compressed = ByteArray(length.toInt())
            d.readFully(compressed)
            CapsuleContainer(CapsuleManifest.decode(manifestBytes), manifestBytes, signature, compressed)
        }

    /** True only when [container] is signed and its signature checks with [publicKey]. */
    fun verify(container: CapsuleContainer, publicKey: PublicKey): Boolean =
        container.isSigned && CapsuleSigning.verify(
            publicKey,
            CapsuleWriter.signedSpan(container.manifestBytes, container.compressedPayload),
            container.signature,
        )

    /**
     * Writes every entry under [destDir]. With a [publicKey], a capsule that does not verify is
     * refused; every entry's digest is checked before the first file is written, so a refused
     * capsule leaves nothing behind.
     */
    fun explode(container: CapsuleContainer, destDir: File, publicKey: PublicKey? = null) {
        if (publicKey != null && !verify(container, publicKey)) {
            throw CapsuleException(if (container.isSigned) "signature does not verify" else "capsule is not signed")
        }
        val payload = inflate(container.compressedPayload)
        val entries = container.manifest.entries
        for (e in entries) {
            if (CapsuleIo.sha256Hex(payload, e.offset.toInt(), e.size.toInt()) != e.sha256) {
                throw CapsuleException("corrupted entry: ${e.path}")
            }
        }
        for (e in entries) {
            val out = File(destDir, e.path)
            out.parentFile.mkdirs()
            out.outputStream().use { it.write(payload, e.offset.toInt(), e.size.toInt()) }
        }
    }

    /** Inverse of the writer's raw deflate. */
    private fun inflate(data: ByteArray): ByteArray {
        val inflater = Inflater(true)
        val bos = ByteArrayOutputStream(data.size * 4)
        InflaterInputStream(data.inputStream(), inflater, 1 shl 16).use { it.copyTo(bos) }
        // As in the writer, an inflater passed in is not ended when the stream closes.
        inflater.end()
        return bos.toByteArray()
    }
}
