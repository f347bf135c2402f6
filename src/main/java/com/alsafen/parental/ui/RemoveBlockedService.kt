/*
 * Implements the no-argument function type, so an instance can be passed anywhere a () -> Unit
 * callback is expected, such as a click handler. Running it removes one service id by handing
 * pushBlocked the blocked set without that id. Every state holder is shared with the caller.
 */
package com.alsafen.parental.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.alsafen.parental.data.BlockedServiceCatalogDto
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi

import kotlinx.coroutines.CoroutineScope

// Removes the given service from the child's blocked set and pushes the update.
internal class RemoveBlockedService(
    private val id: String,
    private val blockedIds: MutableState<Set<String>>,
    private val settings: DemoSettings,
    private val scope: CoroutineScope,
    private val patching: MutableState<Boolean>,
    private val api: ParentalApi,
    private val childId: String,
    private val scheduleTimeZone: MutableState<String>,
    private val scheduleDays: MutableState<List<DayScheduleEdit>>,
    private val snack: SnackbarHostState,
    private val loading: MutableState<Boolean>,
    private val bannerError: MutableState<String?>,
    private val childName: MutableState<String>,
    private val catalog: MutableState<List<BlockedServiceCatalogDto>>,
) : () -> Unit {
    override fun invoke() {
        // blockedIds.value is read each time invoke runs, so repeated calls use the latest set.
        // Removing an id that is not in the set leaves it as it is: {"a"} - "b" stays {"a"}.
        pushBlocked(
            settings,
            scope,
            patching,
            api,
            childId,
            blockedIds,
            scheduleTimeZone,
            scheduleDays,
            snack,
            loading,
            bannerError,
            childName,
            catalog,
            blockedIds.value - id,
        )
    }
}
