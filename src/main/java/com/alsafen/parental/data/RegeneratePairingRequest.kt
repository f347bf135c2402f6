package com.alsafen.parental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for a new pairing code. */
@Serializable
data class RegeneratePairingRequest(
    @SerialName("child_id") val childId: String,
)
