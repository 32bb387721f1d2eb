package dev.capsule.format

import java.io.File
import java.security.PrivateKey
import java.security.PublicKey
import kotlin.system.exitProcess

/**
 * CLI for building and unpacking `.cap` capsules: a thin shell over [CapsuleWriter]/[CapsuleReader].
 *
 * Commands (a missing argument or unknown command exits with status 2):
 *  - `pack <repoDir> <out.cap> [--key priv.der] [--archive coordinate]` — pack a repo tree into a
 *    capsule (optionally signed with a PKCS#8 private key).
 *  - `explode <in.cap> <destDir> [--pub pub.der]` — unpack a capsule into a folder, checked
 *    against an X.509 public key if one is given.
 *  - `keygen <priv.der> <pub.der>` — generate a keypair (PKCS#8 private, X.509 public).
 *  - `sbom <in.cap> <out.json>` — emit a CycloneDX SBOM for the capsule's components.
 */
fun main(args: Array<String>) {
    // No arguments gives null here, which falls through to the usage branch and exits with status
    // 2.
    when (args.firstOrNull()) {
        "pack" -> {
            val repo = File(argAt(args, 1, "repoDir"))
            val out = File(argAt(args, 2, "out.cap"))
            // The key is parsed before packing, so a missing or malformed key file fails before
            // the capsule is written.
            val signer: PrivateKey? = option(args, "--key")?.let { CapsuleSigning.privateKeyFromPkcs8(File(it).readBytes()) }
            val archive = option(args, "--archive")
            val manifest = CapsuleWriter(signer).pack(repo, out, archive)
            println("packed ${manifest.entries.size} files -> ${out.name} (${out.length()} bytes" +
                    (if (signer != null) ", signed" else "") + ")")
        }
        "explode" -> {
            val cap = File(argAt(args, 1, "in.cap"))
            val dest = File(argAt(args, 2, "destDir"))
            val publicKey: PublicKey? = option(args, "--pub")?.let { CapsuleSigning.publicKeyFromX509(File(it).readBytes()) }
            val reader = CapsuleReader()
            reader.explode(reader.read(cap), dest, publicKey)
            println("exploded ${cap.name} -> $dest")
        }
        "keygen" -> {
            val priv = File(argAt(args, 1, "priv.der"))
            val pub = File(argAt(args, 2, "pub.der"))
            val kp = CapsuleSigning.generateKeyPair()
            // parentFile is null for a bare file name, which is then written into the working
            // directory.
            priv.parentFile?.mkdirs(); priv.writeBytes(kp.private.encoded)
            pub.parentFile?.mkdirs(); pub.writeBytes(kp.public.encoded)
            println("wrote private=${priv.name} (PKCS#8) public=${pub.name} (X.509)")
        }
        "sbom" -> {
            val cap = File(argAt(args, 1, "in.cap"))
            val out = File(argAt(args, 2, "out.json"))
            val manifest = CapsuleReader().read(cap).manifest
            out.parentFile?.mkdirs()
            out.writeText(CapsuleSbom.toCycloneDxJson(manifest))
            println("wrote CycloneDX SBOM (${CapsuleSbom.componentsOf(manifest).size} components) -> ${out.name}")
        }
        else -> {
            System.err.println("usage: pack|explode|keygen|sbom  (see CapsuleCli KDoc)")
            exitProcess(2)
        }
    }
}

/**
 * Exits instead of throwing. exitProcess returns Nothing, so the elvis expression still types as
 * String.
 */
private fun argAt(args: Array<String>, i: Int, name: String): String =
    args.getOrNull(i) ?: run {
        System.err.println("missing argument: $name")
        exitProcess(2)
    }

/**
 * Only the first occurrence of a flag counts, and a flag given as the last argument reads as
 * absent. Positionals are taken by index, so options must follow them.
 */
private fun option(args: Array<String>, flag: String): String? {
    val i = args.indexOf(flag)
    return if (i >= 0 && i + 1 < args.size) args[i + 1] else null
}
