package dev.capsule.format

/**
 * One file in a capsule's payload.
 *
 * @property path repo-relative path, e.g. `gradle/libs.versions.toml`.
 * @property offset byte offset of this entry within the payload.
 * @property size size in bytes.
 * @property sha256 lowercase hex SHA-256 of the entry's bytes.
 */
data class CapsuleEntry(
    val path: String,
    val offset: Long,
    val size: Long,
    val sha256: String,
)
