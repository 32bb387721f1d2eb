package dev.capsule.format

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * Capsule signatures. Ed25519 throughout: it ships with the JDK and its X.509 public key is short
 * enough to paste as base64 into a settings script.
 */
object CapsuleSigning {
    private const val ALGORITHM = "Ed25519"

    fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair()

    fun privateKeyFromPkcs8(bytes: ByteArray): PrivateKey =
        KeyFactory.getInstance(ALGORITHM).generatePrivate(PKCS8EncodedKeySpec(bytes))

    fun publicKeyFromX509(bytes: ByteArray): PublicKey =
        KeyFactory.getInstance(ALGORITHM).generatePublic(X509EncodedKeySpec(bytes))

    fun sign(privateKey: PrivateKey, data: ByteArray): ByteArray =
        Signature.getInstance(ALGORITHM).run {
            initSign(privateKey)
            update(data)
            sign()
        }

    /** A malformed signature reads as a failed check, not an error. */
    fun verify(publicKey: PublicKey, data: ByteArray, signature: ByteArray): Boolean =
        Signature.getInstance(ALGORITHM).run {
            initVerify(publicKey)
            update(data)
            try {
                verify(signature)
            } catch (e: SignatureException) {
                false
            }
        }
}
