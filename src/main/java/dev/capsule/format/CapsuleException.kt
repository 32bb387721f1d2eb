package dev.capsule.format

/** Thrown when a capsule is refused: bad header, failed signature check or corrupted entry. */
class CapsuleException(message: String) : Exception(message)
