/*
 * Shows and edits which catalog services are blocked for one child, and the daily windows when
 * that blocking pauses, through a ParentalApi. ChildBlockingScreen keeps its state in remembered
 * MutableState holders and passes the shared ones to ChildBlockingActions. Its reloadAll fills
 * them from three API calls made one after another. Its pushBlocked and pushSchedulePatch each
 * send one patch and write the server's reply back through applyBlockedResponse. The card helpers
 * get the same holders, so a write from any row lands in the state the screen reads. Schedule
 * times are stored as milliseconds from midnight and edited as hour and minute fields, with day
 * index 0 as Sunday.
 */
package com.alsafen.parental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alsafen.parental.data.BlockedServiceCatalogDto
import com.alsafen.parental.data.BlockedServicesScheduleDto
import com.alsafen.parental.data.ChildBlockedScheduleWriteMode
import com.alsafen.parental.data.ChildBlockedServicesDto
import com.alsafen.parental.data.DayRangeDto
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Index order here must match toDayEdits' keys and toScheduleDto's dayToDto indices, so index 0 is
 * Sunday everywhere and a snackbar for invalid.index names the same day the user edited.
 */
private val scheduleDayLabels = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

/**
 * The screen's loads and writes over its state holders, so that the screen and its row helpers
 * share one implementation of each.
 */
internal class ChildBlockingActions(
    private val childId: String,
    private val settings: DemoSettings,
    private val api: ParentalApi,
    private val snack: SnackbarHostState,
    private val scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    bannerErrorState: MutableState<String?>,
    childNameState: MutableState<String>,
    catalogState: MutableState<List<BlockedServiceCatalogDto>>,
    blockedIdsState: MutableState<Set<String>>,
    scheduleTimeZoneState: MutableState<String>,
    scheduleDaysState: MutableState<List<DayScheduleEdit>>,
    patchingState: MutableState<Boolean>,
) {
    // Each property delegates to a holder passed in by the screen, so a read or write here is a
    // read or write of that MutableState, and every write triggers recomposition of whatever reads
    // it.
    private var loading by loadingState
    private var bannerError by bannerErrorState
    private var childName by childNameState
    private var catalog by catalogState
    private var blockedIds by blockedIdsState
    private var scheduleTimeZone by scheduleTimeZoneState
    private var scheduleDays by scheduleDaysState
    private var patching by patchingState

    // Replaces the blocked set and the whole schedule editor with the server's view. A missing or
    // blank time zone becomes "Local", so "  Europe/Paris " is stored trimmed and "" or null shows
    // as "Local". Any unsaved edits to days or time zone are lost here.
    fun applyBlockedResponse(dto: ChildBlockedServicesDto) {
        blockedIds = dto.blockedServiceIds.toSet()
        scheduleTimeZone = dto.blockedServicesSchedule?.timeZone?.trim()?.takeIf { it.isNotBlank() } ?: "Local"
        scheduleDays = toDayEdits(dto.blockedServicesSchedule)
    }

    // Without both ids nothing can be fetched, so it only clears the spinner. Otherwise it fetches
    // child, catalog and blocked state in that order inside one coroutine, and the finally block
    // clears loading even if a call throws.
    fun reloadAll() {
        if (childId.isBlank() || settings.parentId.isBlank()) {
            loading = false
            return
        }
        scope.launch {
            loading = true
            bannerError = null
            try {
                // A blank API key is sent as null rather than as an empty string.
                api.getChild(settings.baseUrl, settings.apiKey.ifBlank { null }, settings.parentId, childId)
                    .onSuccess { childName = it.name }
                    .onFailure { bannerError = it.message ?: "Could not load child" }

                api.getBlockedServicesCatalog(settings.baseUrl, settings.apiKey.ifBlank { null })
                    .onSuccess { catalog = it.services }
                    .onFailure {
                        // Keep the first error that was reported
                        if (bannerError == null) {
                            // This message may itself be null, which leaves the banner empty and
                            // lets the next failure fill it.
                            bannerError = it.message
                        }
                    }

                api.getChildBlockedServices(settings.baseUrl, settings.apiKey.ifBlank { null }, settings.parentId, childId)
                    .onSuccess { applyBlockedResponse(it) }
                    .onFailure {
                        if (bannerError == null) {
                            bannerError = it.message
                        }
                    }
            } finally {
                loading = false
            }
        }
    }

    // The patching flag keeps a second write from starting while one is in flight, and a blank
    // parent id skips the write entirely. The list is sorted, so the same set is always sent in
    // the same order: {"yt", "ab"} goes out as ["ab", "yt"].
    fun pushBlocked(next: Set<String>) {
        if (patching || settings.parentId.isBlank()) return
        scope.launch {
            patching = true
            // Omit mode with a null schedule changes only the blocked ids and leaves the stored
            // schedule as it is.
            val result = api.patchChildBlockedServices(
                settings.baseUrl,
                settings.apiKey.ifBlank { null },
                settings.parentId,
                childId,
                next.toList().sorted(),
                ChildBlockedScheduleWriteMode.Omit,
                null,
            )
            // Cleared before the result is handled, so the controls are enabled again by the time
            // a failure snackbar appears.
            patching = false
            result.onSuccess { applyBlockedResponse(it) }
                .onFailure {
                    // showSnackbar suspends until the message is dismissed or times out, so the
                    // reload that restores server state runs only after that.
                    snack.showSnackbar(it.message ?: "Update failed")
                    reloadAll()
                }
        }
    }

    // Same guard and flow as pushBlocked, but it resends the current blocked set unchanged and
    // lets mode decide what happens to the schedule: Set with a DTO from the Save button, Clear
    // with null from the Clear button.
    fun pushSchedulePatch(mode: ChildBlockedScheduleWriteMode, schedule: BlockedServicesScheduleDto?) {
        if (patching || settings.parentId.isBlank()) return
        scope.launch {
            patching = true
            val result = api.patchChildBlockedServices(
                settings.baseUrl,
                settings.apiKey.ifBlank { null },
                settings.parentId,
                childId,
                blockedIds.toList().sorted(),
                mode,
                schedule,
            )
            patching = false
            result.onSuccess { applyBlockedResponse(it) }
                .onFailure {
                    snack.showSnackbar(it.message ?: "Update failed")
                    reloadAll()
                }
        }
    }
}

/** Writes [next] as the child's whole blocked set; the screen's block and unblock go through here. */
internal fun pushBlocked(
    settings: DemoSettings,
    scope: CoroutineScope,
    patching: MutableState<Boolean>,
    api: ParentalApi,
    childId: String,
    blockedIds: MutableState<Set<String>>,
    scheduleTimeZone: MutableState<String>,
    scheduleDays: MutableState<List<DayScheduleEdit>>,
    snack: SnackbarHostState,
    loading: MutableState<Boolean>,
    bannerError: MutableState<String?>,
    childName: MutableState<String>,
    catalog: MutableState<List<BlockedServiceCatalogDto>>,
    next: Set<String>,
) = ChildBlockingActions(
    childId, settings, api, snack, scope, loading, bannerError, childName, catalog, blockedIds, scheduleTimeZone, scheduleDays, patching,
).pushBlocked(next)

/**
 * Entry composable for one child's blocking settings. It remembers every state holder, builds
 * ChildBlockingActions over them and starts a load whenever the child or the connection settings
 * change. It then renders a spinner, or an error banner with three tabs: unblocked catalog
 * entries, the blocked list and the weekly pause schedule. A small saving row shows below them
 * while a patch runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChildBlockingScreen(
    childId: String,
    settings: DemoSettings,
    api: ParentalApi,
    snack: SnackbarHostState,
    onBack: () -> Unit,
) {
    // Starts true, so the spinner shows on first composition instead of an empty list before the
    // first load finishes.
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val bannerErrorState = remember { mutableStateOf<String?>(null) }
    val bannerError by bannerErrorState
    val childNameState = remember { mutableStateOf("") }
    val childName by childNameState
    val catalogState = remember { mutableStateOf<List<BlockedServiceCatalogDto>>(emptyList()) }
    val catalog by catalogState
    val blockedIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val blockedIds by blockedIdsState
    var query by remember { mutableStateOf("") }
    var tabIndex by remember { mutableIntStateOf(0) }
    val scheduleTimeZoneState = remember { mutableStateOf("Local") }
    var scheduleTimeZone by scheduleTimeZoneState
    // Seven disabled days from 18:00 to 21:00, the same default toDayEdits gives a day the server
    // sends no range for.
    val scheduleDaysState = remember { mutableStateOf(List(7) { DayScheduleEdit(false, 18, 0, 21, 0) }) }
    val scheduleDays by scheduleDaysState
    val scope = rememberCoroutineScope()
    val patchingState = remember { mutableStateOf(false) }
    val patching by patchingState
    // Built again on every recomposition, but each instance wraps the same remembered holders, so
    // all of them read and write one shared state.
    val actions = ChildBlockingActions(
        childId, settings, api, snack, scope, loadingState, bannerErrorState, childNameState, catalogState,
        blockedIdsState, scheduleTimeZoneState, scheduleDaysState, patchingState,
    )

    // Reruns whenever the child id, base URL, API key or parent id changes. reloadAll launches
    // into the remembered screen scope rather than this effect's coroutine, so the load is not
    // tied to this effect.
    LaunchedEffect(childId, settings.baseUrl, settings.apiKey, settings.parentId) {
        actions.reloadAll()
    }

    // Catalog entries not yet blocked, filtered by the search text and sorted case-insensitively
    // by name.
    val filteredAvailable = remember(catalog, blockedIds, query) {
        catalog.filter { it.id !in blockedIds && matchesQuery(query, it.id, it.name) }
            .sortedBy { it.name.lowercase() }
    }
    // Built from blockedIds rather than the catalog, so an id the catalog lacks still appears,
    // named by its raw id. With catalog [yt → YouTube] and blocked {yt, x1}, the result is [(x1,
    // x1), (yt, YouTube)], since "x1" sorts before "youtube".
    val filteredBlocked = remember(catalog, blockedIds, query) {
        blockedIds.map { id ->
            val row = catalog.find { it.id == id }
            id to (row?.name ?: id)
        }
            .filter { (id, name) -> matchesQuery(query, id, name) }
            .sortedBy { (_, name) -> name.lowercase() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            if (childName.isNotBlank()) childName else "Child",
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            "Blocked apps & sites",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("<") }
                },
            )
        },
    ) { inner ->
        Column(modifier = Modifier.padding(inner).fillMaxSize()) {
            // While loading, the whole body is only the centered spinner, so the tabs and any
            // banner are hidden until reloadAll finishes.
            if (loading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } else {
                // Holds the first load failure kept by reloadAll; it is cleared only when the next
                // reload starts.
                bannerError?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }

                // Tab indices 0, 1 and 2 match the when branches below, where anything other than
                // 0 or 1 falls to the schedule branch.
                TabRow(selectedTabIndex = tabIndex) {
                    Tab(selected = tabIndex == 0, onClick = { tabIndex = 0 }, text = { Text("Catalog") })
                    Tab(selected = tabIndex == 1, onClick = { tabIndex = 1 }, text = { Text("Blocked") })
                    Tab(selected = tabIndex == 2, onClick = { tabIndex = 2 }, text = { Text("Schedule") })
                }

                // Search is hidden on the schedule tab. The query stays in remembered state, so it
                // still filters the lists when the user switches back.
                if (tabIndex != 2) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        singleLine = true,
                        label = { Text("Search") },
                    )
                    // Shown above the empty catalog list only on the Catalog tab, since the
                    // Blocked tab has its own empty message.
                    if (catalog.isEmpty() && tabIndex == 0) {
                        Text(
                            "No services listed yet. When your family account has rules or the catalog is available, items will show up here.",
                            modifier = Modifier.padding(horizontal = 16.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                // weight(1f) gives the tab content all the height left between the header controls
                // and the saving row.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    when (tabIndex) {
                        0 -> LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Rows are keyed by service id, so a row keeps its identity when
                            // blocking one service moves the others up.
                            items(
                                filteredAvailable.size,
                                key = { index -> filteredAvailable[index].id },
                                contentType = CatalogContentType(NoContentType, filteredAvailable),
                            ) { index ->
                                CatalogItemContent(
                                    filteredAvailable, settings, scope, api, childId, snack, blockedIdsState, patchingState,
                                    scheduleTimeZoneState, scheduleDaysState, loadingState, bannerErrorState, childNameState, catalogState,
                                ).invoke(this, index)
                            }
                        }
                        // Two empty cases: nothing is blocked at all, or the search hides every
                        // blocked entry. The button switches to the Catalog tab.
                        1 -> if (filteredBlocked.isEmpty()) {
                            Column(
                                modifier = Modifier.padding(24.dp).fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Text(if (blockedIds.isEmpty()) "Nothing blocked yet." else "No blocked services match your search.", style = MaterialTheme.typography.titleMedium)
                                TextButton(onClick = { tabIndex = 0 }) { Text("Browse catalog") }
                            }
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // The ids come from a Set, so the keys taken from each pair's
                                // first element are distinct, as LazyColumn keys must be.
                                items(
                                    filteredBlocked.size,
                                    key = PairItemKey({ it.first }, filteredBlocked),
                                    contentType = PairContentType(NoContentType, filteredBlocked),
                                ) { index ->
                                    PairItemContent(
                                        filteredBlocked, settings, scope, api, childId, snack, blockedIdsState, patchingState,
                                        scheduleTimeZoneState, scheduleDaysState, loadingState, bannerErrorState, childNameState, catalogState,
                                    ).invoke(this, index)
                                }
                            }
                        }
                        else -> LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // One header item holds the explanation, the time zone field and both
                            // action buttons above the seven day rows.
                            item {
                                Text(
                                    "AdGuard: allowed windows",
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    "Times below are when blocked apps and sites are not enforced for this child (pause windows). Outside these windows, blocked services apply as usual.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Spacer(Modifier.height(8.dp))
                                // Edits stay local until Save; any reload or successful patch
                                // replaces this text with the server's value through
                                // applyBlockedResponse.
                                OutlinedTextField(
                                    value = scheduleTimeZone,
                                    onValueChange = { scheduleTimeZone = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !patching,
                                    label = { Text("Time zone") },
                                    placeholder = { Text("Local") },
                                    singleLine = true,
                                )
                                Spacer(Modifier.height(8.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Button(
                                        onClick = {
                                            // Refuse to save while an enabled day ends before it starts
                                            val invalid = scheduleDays.withIndex().firstOrNull { (_, d) ->
                                                d.enabled && clockToMs(d.startH, d.startM) >= clockToMs(d.endH, d.endM)
                                            }
                                            if (invalid != null) {
                                                // onClick is not a suspend context, so the
                                                // suspending showSnackbar needs its own coroutine.
                                                // For an enabled Sunday of 21:00–18:00, start
                                                // 75,600,000 ms is not below end 64,800,000 ms,
                                                // giving "Sun: end time must be after start time".
                                                scope.launch {
                                                    snack.showSnackbar("${scheduleDayLabels[invalid.index]}: end time must be after start time")
                                                }
                                            } else {
                                                // Set mode sends the converted days. Disabled days
                                                // become null, and the time zone is trimmed, with
                                                // blank sent as "Local".
                                                actions.pushSchedulePatch(
                                                    ChildBlockedScheduleWriteMode.Set,
                                                    toScheduleDto(scheduleDays, scheduleTimeZone),
                                                )
                                            }
                                        },
                                        modifier = Modifier.weight(1f),
                                        enabled = !patching,
                                    ) {
                                        Text("Save schedule")
                                    }
                                    // Clear sends no schedule. The reply then refills the day rows
                                    // through applyBlockedResponse, which turns days the reply has
                                    // no range for back into disabled 18:00–21:00 rows.
                                    OutlinedButton(
                                        onClick = { actions.pushSchedulePatch(ChildBlockedScheduleWriteMode.Clear, null) },
                                        modifier = Modifier.weight(1f),
                                        enabled = !patching,
                                    ) {
                                        Text("Clear schedule")
                                    }
                                }
                            }
                            // Each day row is keyed by its index 0 to 6, which is also its
                            // position in scheduleDays.
                            items(
                                scheduleDayLabels.size,
                                key = IndexedItemKey({ index, _ -> index }, scheduleDayLabels),
                                contentType = IndexedNoContentType(scheduleDayLabels),
                            ) { index ->
                                IndexedItemContent(scheduleDayLabels, scheduleDaysState, patchingState).invoke(this, index)
                            }
                        }
                    }
                }

                // Visible only while a patch is in flight; it sits outside the weighted box, so it
                // stays on screen without scrolling.
                if (patching) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.width(20.dp).height(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Saving…", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * Case-insensitive substring match on either the name or the id, after trimming the query. A blank
 * query matches everything, and " you " matches "YouTube".
 */
private fun matchesQuery(query: String, id: String, name: String): Boolean {
    val q = query.trim().lowercase()
    if (q.isEmpty()) return true
    return name.lowercase().contains(q) || id.lowercase().contains(q)
}

/**
 * Maps the server schedule to seven editor rows in Sunday-first order. A day with a range becomes
 * enabled with its times converted to hours and minutes. A missing day, or a null schedule, gives
 * a disabled 18:00–21:00 row.
 */
private fun toDayEdits(schedule: BlockedServicesScheduleDto?): List<DayScheduleEdit> {
    val keys = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")
    return keys.map { key ->
        val range = when (key) {
            "sun" -> schedule?.sun
            "mon" -> schedule?.mon
            "tue" -> schedule?.tue
            "wed" -> schedule?.wed
            "thu" -> schedule?.thu
            "fri" -> schedule?.fri
            "sat" -> schedule?.sat
            else -> null
        }
        if (range != null) {
            val (sh, sm) = msToClock(range.start)
            val (eh, em) = msToClock(range.end)
            DayScheduleEdit(true, sh, sm, eh, em)
        } else {
            DayScheduleEdit(false, 18, 0, 21, 0)
        }
    }
}

/**
 * Truncates to whole minutes, then clamps to a single day. 64,800,000 ms gives (18, 0), 90,000 ms
 * gives (0, 1), a negative value gives (0, 0), and 86,400,000 ms or more gives (24, 0), so a
 * window ending at midnight shows as 24:00.
 */
private fun msToClock(ms: Double): Pair<Int, Int> {
    var minutes = (ms / 60000.0).toInt()
    minutes = minutes.coerceIn(0, 24 * 60)
    return (minutes / 60) to (minutes % 60)
}

/**
 * The total minutes are clamped to 0..1440 before scaling, so 18:30 gives 1110 × 60000 =
 * 66,600,000 ms and anything past 24:00 gives 86,400,000.
 */
private fun clockToMs(h: Int, m: Int): Double = ((h * 60 + m).coerceIn(0, 24 * 60)) * 60000.0

/**
 * Builds the DTO for the Set patch, with list index 0 as Sunday through 6 as Saturday. It expects
 * exactly seven entries in days.
 */
private fun toScheduleDto(days: List<DayScheduleEdit>, timeZone: String): BlockedServicesScheduleDto {
    // Null means no pause window that day: either the row is switched off or its end is not after
    // its start. The Save button already refuses the second case, so here it only guards other
    // callers.
    fun dayToDto(i: Int): DayRangeDto? {
        val d = days[i]
        if (!d.enabled) return null
        val start = clockToMs(d.startH, d.startM)
        val end = clockToMs(d.endH, d.endM)
        if (start >= end) return null
        return DayRangeDto(start = start, end = end)
    }
    return BlockedServicesScheduleDto(
        timeZone = timeZone.trim().ifBlank { "Local" },
        sun = dayToDto(0),
        mon = dayToDto(1),
        tue = dayToDto(2),
        wed = dayToDto(3),
        thu = dayToDto(4),
        fri = dayToDto(5),
        sat = dayToDto(6),
    )
}

/** A catalog card's body: the row that blocks this service. */
@Composable
internal fun ColumnScope.BlockedServiceCardContent(
    settings: DemoSettings,
    scope: CoroutineScope,
    api: ParentalApi,
    childId: String,
    snack: SnackbarHostState,
    item: BlockedServiceCatalogDto,
    blockedIds: MutableState<Set<String>>,
    patching: MutableState<Boolean>,
    scheduleTimeZone: MutableState<String>,
    scheduleDays: MutableState<List<DayScheduleEdit>>,
    loading: MutableState<Boolean>,
    bannerError: MutableState<String?>,
    childName: MutableState<String>,
    catalog: MutableState<List<BlockedServiceCatalogDto>>,
) {
    // Hands every shared holder on unchanged, so the row can write the blocked set and reload with
    // the same state the screen reads.
    BlockedServiceRow(
        settings, scope, api, childId, snack, item, blockedIds, patching, scheduleTimeZone, scheduleDays, loading,
        bannerError, childName, catalog,
    ).invoke(this)
}

/** A blocked card's body: the service's name, or its raw id, and Unblock. */
@Composable
internal fun PairCardContent(
    settings: DemoSettings,
    scope: CoroutineScope,
    api: ParentalApi,
    childId: String,
    snack: SnackbarHostState,
    id: String,
    name: String,
    blockedIds: MutableState<Set<String>>,
    patching: MutableState<Boolean>,
    scheduleTimeZone: MutableState<String>,
    scheduleDays: MutableState<List<DayScheduleEdit>>,
    loading: MutableState<Boolean>,
    bannerError: MutableState<String?>,
    childName: MutableState<String>,
    catalog: MutableState<List<BlockedServiceCatalogDto>>,
) {
    // The name takes the free width through weight(1f), which keeps the Unblock button at the
    // row's end however long the name is.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, modifier = Modifier.weight(1f))
        // Disabled while patching.value is true; reading it here in composition re-enables the
        // button when the write finishes.
        OutlinedButton(
            onClick = RemoveBlockedService(
                id, blockedIds, settings, scope, patching, api, childId, scheduleTimeZone, scheduleDays, snack, loading,
                bannerError, childName, catalog,
            ),
            enabled = !patching.value,
        ) {
            Text("Unblock")
        }
    }
}

/** A day card's body: the day, its pause window, the switch that enables it and its four time fields. */
@Composable
internal fun DayScheduleCardContent(
    edit: DayScheduleEdit,
    dayLabel: String,
    index: Int,
    scheduleDays: MutableState<List<DayScheduleEdit>>,
    patching: MutableState<Boolean>,
) {
    // Swaps only the entry at index inside a new list. Assigning a new list to the holder is what
    // notifies readers, and the other six days keep their values.
    fun update(change: DayScheduleEdit.() -> DayScheduleEdit) {
        scheduleDays.value = scheduleDays.value.mapIndexed { i, e -> if (i == index) e.change() else e }
    }
    Column(modifier = Modifier.padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(dayLabel, modifier = Modifier.weight(1f))
            // Shows the current window as zero-padded times, e.g. 18:00 – 21:00.
            Text("%02d:%02d – %02d:%02d".format(edit.startH, edit.startM, edit.endH, edit.endM))
            Spacer(Modifier.width(8.dp))
            Switch(
                checked = edit.enabled,
                onCheckedChange = { checked -> update { copy(enabled = checked) } },
                enabled = !patching.value,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The start fields take the same rule as EndHourInput and EndMinuteInput.
            TimeField("Start h", edit.startH, { v -> update { copy(startH = v.toIntOrNull()?.coerceIn(0, 23) ?: startH) } }, !patching.value)
            // Text that is not a number, including an empty field, keeps the old value, and
            // numbers are clamped. Typing 5 after "18" gives 185, stored as 23; "75" in a minute
            // field is stored as 59.
            TimeField("Start m", edit.startM, { v -> update { copy(startM = v.toIntOrNull()?.coerceIn(0, 59) ?: startM) } }, !patching.value)
            TimeField("End h", edit.endH, EndHourInput(edit, scheduleDays, index), !patching.value)
            TimeField("End m", edit.endM, EndMinuteInput(edit, scheduleDays, index), !patching.value)
        }
    }
}

/**
 * Shows the stored integer rather than the raw text, so the field always snaps back to the
 * accepted value. weight(1f) splits the row evenly among the four fields, which is why it needs
 * the RowScope receiver.
 */
@Composable
private fun RowScope.TimeField(label: String, value: Int, onValueChange: (String) -> Unit, enabled: Boolean) {
    OutlinedTextField(
        value = value.toString(),
        onValueChange = onValueChange,
        modifier = Modifier.weight(1f),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
    )
}
