package dev.capsule

import java.io.File

/** Writes [text] to [path] under this folder, creating its parents. */
fun File.put(path: String, text: String): File =
    File(this, path).also { it.parentFile.mkdirs(); it.writeText(text) }

/** Relative path to content of every file under this folder. */
fun File.tree(): Map<String, String> =
    walkTopDown().filter { it.isFile }.associate { it.relativeTo(this).invariantSeparatorsPath to it.readText() }

/** Runs [mainClass] in a new JVM on the test classpath, as its users start it; returns exit status, stdout and stderr. */
fun runJava(mainClass: String, vararg args: String): Triple<Int, String, String> {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val stderr = File.createTempFile("stderr", ".txt").apply { deleteOnExit() }
    val process = ProcessBuilder(
        listOf(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), mainClass) + args,
    ).redirectError(stderr).start()
    val stdout = process.inputStream.bufferedReader().readText()
    return Triple(process.waitFor(), stdout, stderr.readText())
}
