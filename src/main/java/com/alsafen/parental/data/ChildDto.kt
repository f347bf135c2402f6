package com.alsafen.parental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A child device as the API answers it. */
@Serializable
data class ChildDto(
    val id: String,
    val name: String,
    @SerialName("assigned_ip") val assignedIp: String,
)
