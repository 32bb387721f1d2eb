package dev.capsule.format

/**
 * A parsed capsule: its [manifest] plus the raw blobs needed to re-serialize or verify it.
 * The payload is kept **compressed**.
 *
 * @property signature signature bytes, or empty when unsigned.
 */
class CapsuleContainer(
    val manifest: CapsuleManifest,
    internal val manifestBytes: ByteArray,
    internal val signature: ByteArray,
    internal val compressedPayload: ByteArray,
) {
    /**
     * An empty signature array is the only marker of an unsigned capsule.
     */
    val isSigned: Boolean get() = signature.isNotEmpty()
}
