/*
 * Renders one day's schedule card by pairing the label at an index with the editable entry at the
 * same index of the shared schedule state.
 */
package com.alsafen.parental.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class IndexedItemContent(
    private val items: List<String>,
    private val scheduleDays: MutableState<List<DayScheduleEdit>>,
    private val patching: MutableState<Boolean>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val dayLabel = this.items[index]
        // Reading scheduleDays.value here ties this row to that state. Its list must be at least
        // as long as items, or this index throws.
        val edit = scheduleDays.value[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            DayScheduleCardContent(
                edit = edit,
                dayLabel = dayLabel,
                index = index,
                scheduleDays = scheduleDays,
                patching = patching,
            )
        }
    }
}
