package com.alsafen.parental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for creating a child: name, public key and optional parent. */
@Serializable
data class CreateChildRequest(
    val name: String,
    @SerialName("public_key")
    val publicKey: String,
    @SerialName("parent_id")
    val parentId: String? = null,
)
