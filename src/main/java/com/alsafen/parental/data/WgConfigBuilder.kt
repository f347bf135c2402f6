package com.alsafen.parental.data

/**
 * Builds a wg-quick format config from server response + provided private key.
 * The private_key is base64; wg-quick wants base64 too.
 */
fun buildWgQuickString(privateKeyB64: String, c: WireGuardConfigResponse): String = buildString {
    appendLine("[Interface]")
    appendLine("PrivateKey = $privateKeyB64")
    appendLine("Address = ${c.clientAddress}")
    // An empty list omits the DNS line entirely.
    if (c.dns.isNotEmpty()) appendLine("DNS = ${c.dns.joinToString(", ")}")
    appendLine()
    appendLine("[Peer]")
    appendLine("PublicKey = ${c.serverPublicKey}")
    appendLine("Endpoint = ${c.endpoint}")
    appendLine("AllowedIPs = ${if (c.allowedIps.isEmpty()) "0.0.0.0/0" else c.allowedIps.joinToString(", ")}")
    appendLine("PersistentKeepalive = ${c.persistentKeepalive}")
}.trim() + "\n"
