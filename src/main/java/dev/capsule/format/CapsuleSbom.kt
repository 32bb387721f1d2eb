package dev.capsule.format

/**
 * CycloneDX SBOM of the Maven components in a capsule, read from its manifest alone: the paths
 * give the coordinates and the manifest already holds each jar's SHA-256.
 */
object CapsuleSbom {

    /**
     * One component per `<group dirs>/<artifact>/<version>/<artifact>-<version>…` path, however
     * many files and sidecars it has, sorted by purl.
     */
    fun componentsOf(manifest: CapsuleManifest): List<MavenComponent> {
        val byCoordinate = LinkedHashMap<Triple<String, String, String>, String?>()
        for (e in manifest.entries) {
            val parts = e.path.split('/')
            // The group needs at least one directory before artifact/version/file.
            if (parts.size < 4) continue
            val (artifact, version, name) = parts.takeLast(3)
            if (!name.startsWith("$artifact-$version")) continue
            val key = Triple(parts.dropLast(3).joinToString("."), artifact, version)
            val jarSha = e.sha256.takeIf { name == "$artifact-$version.jar" }
            byCoordinate[key] = jarSha ?: byCoordinate[key]
        }
        return byCoordinate.map { (k, sha) -> MavenComponent(k.first, k.second, k.third, sha) }.sortedBy { it.purl }
    }

    /** The SBOM as CycloneDX 1.5 JSON; the archive coordinate, if any, is the document's own component. */
    fun toCycloneDxJson(manifest: CapsuleManifest): String = buildString {
        append("{\n  \"bomFormat\": \"CycloneDX\",\n  \"specVersion\": \"1.5\",\n  \"version\": 1,\n")
        manifest.archiveCoordinate?.let { coordinate ->
            val parts = coordinate.split(':')
            val own = if (parts.size == 3) {
                component(MavenComponent(parts[0], parts[1], parts[2], null))
            } else {
                "{\"type\": \"library\", \"name\": ${json(coordinate)}}"
            }
            append("  \"metadata\": {\"component\": $own},\n")
        }
        append("  \"components\": [")
        append(componentsOf(manifest).joinToString(",") { "\n    " + component(it) })
        append("\n  ]\n}\n")
    }

    private fun component(c: MavenComponent): String = buildString {
        append("{\"type\": \"library\", \"group\": ${json(c.group)}, \"name\": ${json(c.artifact)}, ")
        append("\"version\": ${json(c.version)}, \"purl\": ${json(c.purl)}")
        if (c.sha256 != null) append(", \"hashes\": [{\"alg\": \"SHA-256\", \"content\": ${json(c.sha256)}}]")
        append("}")
    }

    /** A JSON string literal: quotes, backslashes and control characters escaped. */
    private fun json(s: String): String = buildString {
        append('"')
        for (ch in s) {
            when {
                ch == '"' || ch == '\\' -> append('\\').append(ch)
                ch < ' ' -> append("\\u%04x".format(ch.code))
                else -> append(ch)
            }
        }
        append('"')
    }
}
