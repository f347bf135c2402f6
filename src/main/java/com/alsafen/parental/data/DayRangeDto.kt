/*
 * Holds a start and end value as doubles, serializable with kotlinx.serialization.
 */
package com.alsafen.parental.data

import kotlinx.serialization.Serializable

@Serializable
data class DayRangeDto(val start: Double, val end: Double)
