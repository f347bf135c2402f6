/*
 * A registration payload holding a name and a public key, with the key serialized under the field
 * name public_key.
 */
package com.alsafen.parental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChildRegisterRequest(
    val name: String,
    @SerialName("public_key") val publicKey: String,
)
