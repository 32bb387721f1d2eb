/*
 * Parses and renders a three-part colon-separated coordinate, which the provisioner turns into a
 * per-version directory.
 */
package dev.capsule.provision

/**
 * A Maven-style `group:artifact:version` coordinate, e.g. `com.acme:acme-sdk:1.0`.
 */
data class CapsuleCoordinate(
    val group: String,
    val artifact: String,
    val version: String,
) {
    val notation: String get() = "$group:$artifact:$version"

    companion object {
        fun parse(notation: String): CapsuleCoordinate {
            val parts = notation.split(':')
            // Blank parts are rejected before trimming, so " a : b : c " yields a, b, c, while
            // "a::c" or four parts throw IllegalArgumentException.
            require(parts.size == 3 && parts.all { it.isNotBlank() }) {
                "expected 'group:artifact:version', got '$notation'"
            }
            return CapsuleCoordinate(parts[0].trim(), parts[1].trim(), parts[2].trim())
        }
    }
}
