package dev.capsule.format

import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest

/** Internal helpers shared by the capsule reader/writer. */
internal object CapsuleIo {
    /** Lowercase hex SHA-256 of the given byte range. */
    fun sha256Hex(bytes: ByteArray, from: Int = 0, len: Int = bytes.size - from): String {
        // Each call gets a fresh digest because MessageDigest instances are stateful and not
        // thread-safe.
        val md = MessageDigest.getInstance("SHA-256")
        md.update(bytes, from, len)
        return md.digest().toHex()
    }

    private val HEX = "0123456789abcdef".toCharArray()

    fun ByteArray.toHex(): String {
        val out = StringBuilder(size * 2)
        for (b in this) {
            // The mask stops sign extension. For example, byte -1 becomes 255 and gives "ff"
            // instead of a negative index.
            val v = b.toInt() and 0xFF
            out.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return out.toString()
    }

    /** Writes a length-prefixed byte section. */
    fun writeSection(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    /** Reads a length-prefixed byte section. */
    fun readSection(input: DataInputStream): ByteArray {
        val len = input.readInt()
        // Corrupt lengths are rejected before allocation. A length past the end of the stream
        // makes readFully throw EOFException.
        require(len >= 0) { "negative section length $len" }
        val buf = ByteArray(len)
        input.readFully(buf)
        return buf
    }
}
