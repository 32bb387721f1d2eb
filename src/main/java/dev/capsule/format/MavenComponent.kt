package dev.capsule.format

/**
 * A Maven component: group, artifact, version and, optionally, the SHA-256
 * of its archive.
 */
data class MavenComponent(
    val group: String,
    val artifact: String,
    val version: String,
    /**
     * Hex SHA-256 of the component's `.jar`, when there is one.
     */
    val sha256: String?,
) {
    /** Package URL of the component. */
    val purl: String get() = "pkg:maven/$group/$artifact@$version"
}
