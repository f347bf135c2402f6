package com.alsafen.parental.data

import kotlinx.serialization.Serializable

/** A parent account as the API answers it. */
@Serializable
data class ParentDto(val id: String, val name: String)
