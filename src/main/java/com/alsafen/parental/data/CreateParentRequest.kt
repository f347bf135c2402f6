package com.alsafen.parental.data

import kotlinx.serialization.Serializable

/** Request body for creating a parent. */
@Serializable
data class CreateParentRequest(
    val name: String,
)
