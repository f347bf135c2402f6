/*
 * A registration reply decoded by kotlinx.serialization, where snake_case fields map to camelCase
 * properties and every value, including the expiry and the assigned IP, stays a string.
 */
package com.alsafen.parental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChildRegisterResponse(
    @SerialName("child_id") val childId: String,
    @SerialName("pairing_code") val pairingCode: String,
    @SerialName("access_token") val accessToken: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("assigned_ip") val assignedIp: String,
    val name: String,
    @SerialName("public_key") val publicKey: String,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
