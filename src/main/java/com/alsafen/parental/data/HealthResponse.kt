/*
 * Decodes a status reply; database and error default to null when absent.
 */
package com.alsafen.parental.data

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(val status: String, val database: String? = null, val error: String? = null)
