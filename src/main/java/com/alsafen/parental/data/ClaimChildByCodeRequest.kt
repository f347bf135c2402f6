package com.alsafen.parental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for claiming a child by its pairing code. */
@Serializable
data class ClaimChildByCodeRequest(
    @SerialName("parent_id")
    val parentId: String,
    @SerialName("pairing_code")
    val pairingCode: String,
)
