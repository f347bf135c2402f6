/*
 * Renders one catalog entry as a row showing its name and id, with a Block button at the end.
 * Clicking the button hands pushBlocked the current blocked set plus this entry's id. All screen
 * state arrives as MutableState holders shared with the caller, so the row reads and forwards the
 * caller's own objects. The button is enabled only while the patching flag is false.
 */
package com.alsafen.parental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alsafen.parental.data.BlockedServiceCatalogDto
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi

import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the screen's state holders and services so that one row can be composed for each catalog
 * item. The row keeps no state of its own beyond what it is given.
 */
internal class BlockedServiceRow(
    private val settings: DemoSettings,
    private val scope: CoroutineScope,
    private val api: ParentalApi,
    private val childId: String,
    private val snack: SnackbarHostState,
    private val item: BlockedServiceCatalogDto,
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
    fun invoke(cardScope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column all the width the button leaves, so a long name
            // takes up the spare space instead of crowding the button out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = item.name, fontWeight = FontWeight.SemiBold)
                Text(
                    text = item.id,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Adds this service to the child's blocked set and pushes the update.
            val onClick: () -> Unit = remember(
                settings,
                scope,
                api,
                childId,
                snack,
                item,
            ) {
                {
                    // The new set is built inside the lambda, so blockedIds.value is read at click
                    // time rather than when the lambda was remembered. The set is therefore
                    // current even though blockedIds is not a remember key. Adding an id that is
                    // already present leaves the set unchanged: {"a","b"} + "b" stays {"a","b"}.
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
                        blockedIds.value + item.id,
                    )
                }
            }
            // Reading patching.value here makes the button recompose whenever that flag changes,
            // and the button stays disabled while the flag is true.
            Button(
                onClick = onClick,
                enabled = !patching.value,
                content = { Text("Block") }
            )
        }
    }
}
