/*
 * Serializable error payload; both fields default to null when absent.
 */
package com.alsafen.parental.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(val error: String? = null, val message: String? = null)
