package com.alsafen.parental.data

import java.security.KeyPairGenerator
import java.util.Base64

/**
 * A new Curve25519 key pair as WireGuard uses it: (private, public), each 32 raw bytes in base64.
 * The raw key is the last 32 bytes of both standard encodings.
 */
fun generateWireGuardKeyPair(): Pair<String, String> {
    val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
    fun raw(encoded: ByteArray) = Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size))
    return raw(pair.private.encoded) to raw(pair.public.encoded)
}
