/*
 * Holds WireGuard tunnel settings for one child, decoded from JSON whose snake_case keys map to
 * these properties.
 */
package com.alsafen.parental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is missing, lists decode as empty and keepalive as 25; the four properties without
 * defaults must be present or decoding fails.
 */
@Serializable
data class WireGuardConfigResponse(
    @SerialName("child_id") val childId: String,
    @SerialName("server_public_key") val serverPublicKey: String,
    val endpoint: String,
    @SerialName("client_address") val clientAddress: String,
    @SerialName("allowed_ips") val allowedIps: List<String> = emptyList(),
    val dns: List<String> = emptyList(),
    @SerialName("persistent_keepalive") val persistentKeepalive: Int = 25,
)
