/*
 * Serializable group record; a missing name decodes as null.
 */
package com.alsafen.parental.data

import kotlinx.serialization.Serializable

@Serializable
data class BlockedServiceGroupDto(
    val id: String,
    val name: String? = null,
)
