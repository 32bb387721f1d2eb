package dev.capsule.format

/**
 * Constants for the build capsule (`.cap`) container.
 */
object CapsuleFormat {
    /** File magic: `"CAPS"`. */
    val MAGIC: ByteArray = byteArrayOf('C'.code.toByte(), 'A'.code.toByte(), 'P'.code.toByte(), 'S'.code.toByte())

    /** Wire-format version. */
    const val FORMAT_VERSION = 1

    /** Conventional file extension for a build capsule. */
    const val EXTENSION = "cap"
}
