/*
 * Serializable catalog pairing blockable service entries with their service groups.
 */
package com.alsafen.parental.data

import kotlinx.serialization.Serializable

/**
 * Either list missing from the input decodes as an empty list.
 */
@Serializable
data class BlockedServicesCatalogResponse(
    val services: List<BlockedServiceCatalogDto> = emptyList(),
    val groups: List<BlockedServiceGroupDto> = emptyList()
)
