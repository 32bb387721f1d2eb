package dev.capsule.format

/**
 * The capsule manifest: file table, serialized as compact UTF-8 text:
 * line 1 is `capsule/<formatVersion>`, line 2 is the entry count, then one
 * tab-delimited line per entry:
 * `<offset>\t<size>\t<sha256>\t<path>`. Optionally a final `archive\t<coordinate>` line
 * carries an archive coordinate.
 */
data class CapsuleManifest(
    val formatVersion: Int,
    val entries: List<CapsuleEntry>,
    val archiveCoordinate: String? = null,
) {
    /** Serializes to the manifest wire text (UTF-8). */
    fun encode(): ByteArray = buildString {
        appendLine("capsule/$formatVersion")
        appendLine(entries.size)
        for (e in entries) {
            // Tab and newline are the field and line delimiters, so either one inside a path would
            // break decode.
            require('\t' !in e.path && '\n' !in e.path) { "illegal char in path: ${e.path}" }
            appendLine("${e.offset}\t${e.size}\t${e.sha256}\t${e.path}")
        }
        if (archiveCoordinate != null) {
            require('\t' !in archiveCoordinate && '\n' !in archiveCoordinate) { "illegal archive coordinate" }
            appendLine("archive\t$archiveCoordinate")
        }
    }.toByteArray(Charsets.UTF_8)

    companion object {
        /** Parses manifest wire text. @throws IllegalArgumentException on malformed input. */
        fun decode(bytes: ByteArray): CapsuleManifest {
            // The final appendLine leaves a trailing empty element. A CR before a newline is not
            // stripped.
            val lines = String(bytes, Charsets.UTF_8).split('\n')
            val versionLine = lines.firstOrNull().orEmpty()
            require(versionLine.startsWith("capsule/")) { "not a capsule manifest: '$versionLine'" }
            val version = versionLine.removePrefix("capsule/").toIntOrNull()
                ?: throw IllegalArgumentException("bad manifest version header: '$versionLine'")
            val count = lines.getOrNull(1)?.toIntOrNull() ?: throw IllegalArgumentException("missing entry count")
            // Capping count by the lines after the header keeps lines[2 + i] in range and bounds
            // the ArrayList capacity. For example, count 3 needs at least 5 lines.
            require(count >= 0 && count <= lines.size - 2) { "bad entry count $count" }
            val entries = ArrayList<CapsuleEntry>(count)
            for (i in 0 until count) {
                // With limit = 4, everything after the third tab stays in the path.
                val parts = lines[2 + i].split('\t', limit = 4)
                require(parts.size == 4) { "malformed manifest line: '${lines[2 + i]}'" }
                entries += CapsuleEntry(
                    path = parts[3],
                    offset = parts[0].toLong(),
                    size = parts[1].toLong(),
                    sha256 = parts[2],
                )
            }
            // Optional trailer after the entries: `archive<TAB><coordinate>`.
            val archiveCoordinate = lines.getOrNull(2 + count)
                ?.takeIf { it.startsWith("archive\t") }
                ?.substringAfter('\t')
            return CapsuleManifest(version, entries, archiveCoordinate)
        }
    }
}
