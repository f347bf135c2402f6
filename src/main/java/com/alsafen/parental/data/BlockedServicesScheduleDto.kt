/*
 * Describes a serializable weekly schedule: a time zone plus an optional range for each day of the
 * week.
 */
package com.alsafen.parental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Days default to null, so JSON without a day's key still decodes; timeZone reads from
 * "time_zone".
 */
@Serializable
data class BlockedServicesScheduleDto(
    @SerialName("time_zone") val timeZone: String,
    val sun: DayRangeDto? = null,
    val mon: DayRangeDto? = null,
    val tue: DayRangeDto? = null,
    val wed: DayRangeDto? = null,
    val thu: DayRangeDto? = null,
    val fri: DayRangeDto? = null,
    val sat: DayRangeDto? = null,
)
