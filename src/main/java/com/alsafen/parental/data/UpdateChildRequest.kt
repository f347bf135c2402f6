/*
 * Serializable request holding only a name string, encoded under the key "name".
 */
package com.alsafen.parental.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateChildRequest(val name: String)
