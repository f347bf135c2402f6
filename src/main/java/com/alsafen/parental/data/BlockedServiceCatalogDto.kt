/*
 * Serializable blocked-service entry; the key group_id fills groupId, which is null when absent.
 */
package com.alsafen.parental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlockedServiceCatalogDto(
    val id: String,
    val name: String,
    @SerialName("group_id") val groupId: String? = null,
)
