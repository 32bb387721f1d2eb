package dev.capsule.resolve

/**
 * DSL for the settings-level `capsule { }` block: which SDKs are capsule-delivered
 * and where to fall back to a normal mirror when a capsule is unavailable.
 */
abstract class CapsuleResolveExtension {
    /**
     * Duplicates are kept; each entry is processed separately when repositories are registered and
     * when capsules are provisioned.
     */
    internal val sdks = mutableListOf<CapsuleSdk>()
    internal val fallbacks = mutableListOf<String>()

    /** Declare an SDK delivered as a capsule (no signature verification). */
    fun sdk(notation: String) {
        sdks += CapsuleSdk(notation, null)
    }

    /** Declare an SDK whose capsule must be signed by [publicKeyBase64] (X.509 encoded, base64). */
    fun sdk(notation: String, publicKeyBase64: String) {
        sdks += CapsuleSdk(notation, publicKeyBase64)
    }

    /** Add a fallback Maven repository (URL) used if a capsule can't be provisioned. */
    fun fallback(url: String) {
        // Fallbacks are registered after every capsule repository, in the order added, and named
        // by that position.
        fallbacks += url
    }
}
