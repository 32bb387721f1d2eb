package dev.capsule.resolve

/** A capsule-delivered SDK: its coordinate and optional signing public key. */
data class CapsuleSdk(val notation: String, val publicKeyBase64: String?)
