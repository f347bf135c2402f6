/*
 * Carries a regenerated pairing code and its expiry time, both kept as strings and read from
 * snake_case JSON keys.
 */
package com.alsafen.parental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegeneratePairingResponse(
    @SerialName("pairing_code") val pairingCode: String,
    @SerialName("expires_at") val expiresAt: String,
)
