/*
 * Self-check run as a program: writeSyntheticRepo fills a temporary directory, CapsuleWriter packs
 * it with a fresh private key, and CapsuleReader reads, verifies and explodes the result. diff
 * then compares the exploded tree with the source tree by SHA-256 per relative path. Any failed
 * check throws, and the finally block deletes the temporary directory either way.
 */
package dev.capsule.format

import java.io.File
import java.nio.file.Files

/**
 * Self-check: builds a synthetic repository, packs it into a signed `.cap`,
 * reads it back, checks the signature against the right key, a wrong key and
 * a tampered copy, round-trips it through explode, and asserts the result is
 * byte-identical.
 */
fun main() {
    val tmp = Files.createTempDirectory("capsule-verify").toFile()
    try {
        val repo = File(tmp, "repo")
        repo.mkdirs()
        // 3 modules times 12 files (3 primaries plus 3 sidecars each) gives 36, which the manifest
        // entry count must then match.
        val fileCount = writeSyntheticRepo(repo)

        val signing = CapsuleSigning.generateKeyPair()
        val original = File(tmp, "sdk-1.0.cap")
        val written = CapsuleWriter(signing.private).pack(repo, original)
        check(written.entries.size == fileCount) { "manifest lost entries: ${written.entries.size} != $fileCount" }

        val reader = CapsuleReader()
        val container = reader.read(original)
        check(container.isSigned) { "expected a signed container" }
        check(reader.verify(container, signing.public)) { "signature failed to verify with the matching key" }

        // A second, unrelated key pair, so this check passes only if verify rejects a valid
        // signature under the wrong public key.
        val attacker = CapsuleSigning.generateKeyPair()
        check(!reader.verify(container, attacker.public)) { "signature verified under the WRONG key" }

        val exploded = File(tmp, "exploded")
        reader.explode(container, exploded, signing.public)

        val mismatches = diff(repo, exploded)
        check(mismatches.isEmpty()) { "round-trip not byte-identical: $mismatches" }

        // Tamper with the container and confirm verification notices.
        val tampered = File(tmp, "tampered.cap")
        val bytes = original.readBytes()
        // Flips the lowest bit of the file's last byte. pack writes the compressed payload last,
        // and signedSpan covers that payload, so verification must fail.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 0x01).toByte()
        tampered.writeBytes(bytes)
        check(!reader.verify(reader.read(tampered), signing.public)) { "tampered container passed verification" }

        val totalBytes = repo.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        println("CAPSULE SELF-CHECK: PASS")
        println("  files (normal)   : $fileCount")
        println("  files (.cap) : 1")
        println("  bytes (normal)   : $totalBytes")
        println("  bytes (.cap) : ${original.length()}")
        println("  round-trip       : $fileCount/$fileCount byte-identical")
        println("  signature        : verify-ok / wrong-key-rejected / tamper-rejected")
    } finally {
        tmp.deleteRecursively()
    }
}

/**
 * A miniature repository: per module, a small POM, a Gradle Module Metadata
 * descriptor, a jar-shaped binary, and three checksum sidecars per file.
 * Returns the number of files written.
 */
private fun writeSyntheticRepo(repo: File): Int {
    var count = 0
    // Counts one per write, so the returned total equals the number of files only because every
    // path below is distinct.
    fun put(path: String, bytes: ByteArray) {
        val f = File(repo, path)
        f.parentFile.mkdirs()
        f.writeBytes(bytes)
        count++
    }

    val modules = listOf("core", "utils", "hilt")
    for (m in modules) {
        val gav = "com/acme/$m/1.0"
        val pom = pomFor(m).toByteArray()
        val gmm = gmmFor(m).toByteArray()
        // Deterministic per module: byte i is (i * 31 + hash of the name) masked to 8 bits, so
        // modules get different jar contents.
        val jar = ByteArray(4096) { ((it * 31 + m.hashCode()) and 0xFF).toByte() }

        put("$gav/$m-1.0.pom", pom)
        put("$gav/$m-1.0.module", gmm)
        put("$gav/$m-1.0.jar", jar)
        for ((name, bytes) in listOf("$m-1.0.pom" to pom, "$m-1.0.module" to gmm, "$m-1.0.jar" to jar)) {
            // The .md5 and .sha1 sidecars hold the SHA-256 hex cut to 32 and 40 characters, the
            // hex lengths of those digests.
            put("$gav/$name.md5", CapsuleIo.sha256Hex(bytes).take(32).toByteArray())
            put("$gav/$name.sha1", CapsuleIo.sha256Hex(bytes).take(40).toByteArray())
            put("$gav/$name.sha256", CapsuleIo.sha256Hex(bytes).toByteArray())
        }
    }
    return count
}

private fun pomFor(m: String): String = """
    <project><modelVersion>4.0.0</modelVersion>
      <groupId>com.acme</groupId><artifactId>$m</artifactId><version>1.0</version>
      <packaging>jar</packaging><name>Acme ${m.replaceFirstChar(Char::uppercase)}</name>
    </project>
""".trimIndent()

private fun gmmFor(m: String): String = """
    {"formatVersion":"1.1","component":{"group":"com.acme","module":"$m","version":"1.0"}}
""".trimIndent()

/**
 * Returns one entry per path that is missing from b, extra in b, or different in content. An empty
 * list means both trees hold the same files with identical bytes.
 */
private fun diff(a: File, b: File): List<String> {
    fun index(root: File): Map<String, String> =
        root.walkTopDown().filter { it.isFile }.associate {
            it.relativeTo(root).invariantSeparatorsPath to CapsuleIo.sha256Hex(it.readBytes())
        }
    val ia = index(a)
    val ib = index(b)
    val problems = mutableListOf<String>()
    (ia.keys - ib.keys).forEach { problems += "missing:$it" }
    (ib.keys - ia.keys).forEach { problems += "extra:$it" }
    (ia.keys intersect ib.keys).forEach { if (ia[it] != ib[it]) problems += "mismatch:$it" }
    return problems
}
