/*
 * Holds a parent's id and name; the property names double as the serialized keys.
 */
package com.alsafen.parental.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedParent(val id: String, val name: String)
