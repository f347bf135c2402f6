package com.alsafen.parental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A child's blocked services and, when one is set, their weekly pause schedule. */
@Serializable
data class ChildBlockedServicesDto(
    @SerialName("blocked_service_ids") val blockedServiceIds: List<String> = emptyList(),
    @SerialName("blocked_services_schedule") val blockedServicesSchedule: BlockedServicesScheduleDto? = null,
)
