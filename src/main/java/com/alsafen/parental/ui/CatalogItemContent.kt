/*
 * Renders one catalog row as a full-width card by resolving an index against a fixed list and
 * passing that entry, along with screen-wide state, to the card body. Each MutableState field is
 * passed on as the state object itself, not its current value. Every row built from the same
 * instance therefore shares those objects, so any write to blocked ids, the patching flag,
 * schedule, loading, error, name or catalog state is visible to all of them.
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

internal class CatalogItemContent(
    private val items: List<BlockedServiceCatalogDto>,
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
        // The index is resolved against the items list captured at construction, not
        // catalog.value. An index past the end of that list throws, even if catalog holds more
        // entries.
        val item = this.items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            BlockedServiceCardContent(
                settings = settings,
                scope = scope,
                api = api,
                childId = childId,
                snack = snack,
                item = item,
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
