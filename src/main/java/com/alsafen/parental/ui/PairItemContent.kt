/*
 * Renders one row for an id and name pair as a full-width card, passing the pair and shared screen
 * state to the card body. The MutableState fields are passed as the state objects themselves, so
 * every row built from one instance shares the same blocked ids, patching flag, schedule, loading,
 * error, name and catalog state.
 */
package com.alsafen.parental.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.alsafen.parental.data.BlockedServiceCatalogDto
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi
import kotlinx.coroutines.CoroutineScope

internal class PairItemContent(
    private val items: List<Pair<String, String>>,
    private val settings: DemoSettings,
    private val scope: CoroutineScope,
    private val api: ParentalApi,
    private val childId: String,
    private val snack: SnackbarHostState,
    private val blockedIds: MutableState<Set<String>>,
    private val patching: MutableState<Boolean>,
    private val scheduleTimeZone: MutableState<String>,
    private val scheduleDays: MutableState<List<DayScheduleEdit>>,
    private val loading: MutableState<Boolean>,
    private val bannerError: MutableState<String?>,
    private val childName: MutableState<String>,
    private val catalog: MutableState<List<BlockedServiceCatalogDto>>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Destructuring assigns first to id and second to name. The index is resolved against the
        // items list given at construction, not catalog.value, so it must be within that list's
        // bounds.
        val (id, name) = this.items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            PairCardContent(
                settings = settings,
                scope = scope,
                api = api,
                childId = childId,
                snack = snack,
                id = id,
                name = name,
                blockedIds = blockedIds,
                patching = patching,
                scheduleTimeZone = scheduleTimeZone,
                scheduleDays = scheduleDays,
                loading = loading,
                bannerError = bannerError,
                childName = childName,
                catalog = catalog,
            )
        }
    }
}
