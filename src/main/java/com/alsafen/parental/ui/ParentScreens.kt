/*
 * Two Compose screens drive the parent side of the app: a setup screen that picks or creates a
 * parent profile, and a home screen that lists that parent's linked child devices and hosts the
 * sheets and dialogs for linking, inspecting and deleting them. Both receive DemoSettings for
 * server and account values and ParentalApi for server calls, and a blank API key is sent as null.
 * Most screen state lives in remembered MutableState holders, read through delegated vars and also
 * handed as holders to top-level helpers, so those helpers work on the same state the UI observes.
 * The home screen calls loadChildren from its launch effect, its refresh button and a successful
 * pairing, while openDetail and closeSheet set and clear the three child-sheet holders as a group.
 */
package com.alsafen.parental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alsafen.parental.data.ChildDto
import com.alsafen.parental.data.DemoPreferences
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi
import com.alsafen.parental.data.SavedParent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Shared decoder for the saved-parents JSON; ignoreUnknownKeys lets entries carrying fields that
 * SavedParent does not declare still decode instead of throwing.
 */
private val prefsJson = Json { ignoreUnknownKeys = true }

/**
 * Lets the user continue as a parent saved on this device or create a new one in a bottom sheet.
 * The saved list is decoded from settings.recentParentsJson and shown as tappable cards, and
 * tapping one launches parentProfileContinue in the screen's coroutine scope. The create sheet
 * rejects a blank name locally, then hands the work to createParentFlow together with the busy,
 * name and sheet-visibility holders, so that flow and this UI share the same state. onBack and
 * onOpenSettings only route navigation from the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParentProfileSetupScreen(
    settings: DemoSettings,
    prefs: DemoPreferences,
    api: ParentalApi,
    snack: SnackbarHostState,
    onOpenSettings: () -> Unit,
    onBack: () -> Unit,
    onContinue: () -> Unit,
) {
    // Each holder is kept as an object as well as a delegated var: the var keeps the UI code
    // short, while the object is what createParentFlow receives, since a plain Boolean or String
    // argument would only pass the current value.
    val sheetVisibleState = remember { mutableStateOf(false) }
    var sheetVisible by sheetVisibleState
    val nameTextState = remember { mutableStateOf("") }
    var nameText by nameTextState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Coroutines launched here are tied to this screen's composition and are cancelled when it
    // leaves composition.
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded opens the create sheet straight to full height, so the text field and
    // both buttons are visible without dragging it up.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keyed on the raw JSON string, so the list is decoded again only when the stored value
    // changes, not on every recomposition.
    val recentParents = remember(settings.recentParentsJson) {
        // Any decoding failure, such as malformed JSON, yields an empty list, which hides the "On
        // this device" section instead of crashing the screen.
        runCatching {
            prefsJson.decodeFromString(ListSerializer(SavedParent.serializer()), settings.recentParentsJson)
        }.getOrDefault(emptyList())
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Parent") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = { SettingsToolbarAction(onOpenSettings) },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Pick a saved account or create one. Children show a pairing code first; you add them from the home screen.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Clearing nameText before opening means the sheet never shows a name typed during an
            // earlier, cancelled attempt.
            OutlinedButton(
                onClick = {
                    nameText = ""
                    sheetVisible = true
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Create new parent profile")
            }
            // With no saved parents the heading is skipped too, leaving only the explanation and
            // the create button.
            if (recentParents.isNotEmpty()) {
                Text(
                    text = "On this device",
                    style = MaterialTheme.typography.labelLarge,
                )
                // The whole card is the tap target and passes the SavedParent for that row to
                // parentProfileContinue; the trailing arrow has no content description because it
                // only decorates the row.
                recentParents.forEach { parent ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            scope.launch { parentProfileContinue(prefs, parent, settings, snack, onContinue) }
                        },
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the name all width left after the arrow, pushing
                            // the icon to the row's end even for short names.
                            Text(
                                parent.name,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Icon(
                                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }

    // The sheet is composed only while sheetVisible is true; a swipe down or an outside tap goes
    // through onDismissRequest, which clears the flag and removes the sheet.
    if (sheetVisible) {
        ModalBottomSheet(
            onDismissRequest = { sheetVisible = false },
            sheetState = sheetState,
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 32.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("New parent profile", style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(
                    value = nameText,
                    onValueChange = { nameText = it },
                    label = { Text("Full name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The blank check runs before any coroutine, so an empty or whitespace-only name
                // never reaches createParentFlow; the snackbar call is launched because
                // showSnackbar suspends.
                Button(
                    onClick = {
                        if (nameText.isBlank()) {
                            scope.launch { parentProfileNameRequired(snack) }
                            return@Button
                        }
                        scope.launch {
                            // The holders themselves are passed, so the flow works on the same
                            // busy, name and visibility state that this sheet reads.
                            createParentFlow(api, settings, busyState, nameTextState, prefs, snack, onContinue, sheetVisibleState)
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // While busy the button is disabled through enabled = !busy and shows a small
                    // spinner before its label, so a second create cannot be started from this
                    // button during the first.
                    if (busy) {
                        CircularProgressIndicator(modifier = Modifier.width(20.dp).height(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("Create")
                }
                // Cancel only hides the sheet; the typed name stays in nameText until the create
                // button on the main screen clears it.
                OutlinedButton(
                    onClick = { sheetVisible = false },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Cancel") }
            }
        }
    }
}

/**
 * Shows the current parent's linked children and the actions on them: linking by pairing code,
 * opening a child's detail sheet, deleting a child and deleting the parent profile. A launch
 * effect reloads the list whenever the server URL, API key or parent id changes, and sends the
 * user to profile setup when no parent id is set. One bottom sheet serves two modes chosen by
 * addMode: entering a pairing code, or showing the child held in selectedChild. Deletions run in
 * top-level helpers that receive the relevant MutableState holders, so the sheets, dialogs and
 * list redraw from whatever those helpers set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParentHomeScreen(
    settings: DemoSettings,
    prefs: DemoPreferences,
    api: ParentalApi,
    snack: SnackbarHostState,
    onOpenSettings: () -> Unit,
    onChangeProfile: () -> Unit,
    onRequireProfile: () -> Unit,
    onOpenChildBlocking: (String) -> Unit,
    onProfileDeleted: () -> Unit,
) {
    // Holders that helpers or list items must change are kept as objects next to their delegated
    // vars; flags used only inside this function, such as accountSheetOpen, pairingBusy and
    // deleteDialogOpen, are plain delegated vars.
    val childrenState = remember { mutableStateOf<List<ChildDto>>(emptyList()) }
    var children by childrenState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    var accountSheetOpen by remember { mutableStateOf(false) }
    val showDeleteParentConfirmState = remember { mutableStateOf(false) }
    var showDeleteParentConfirm by showDeleteParentConfirmState
    val deleteParentLoadingState = remember { mutableStateOf(false) }
    var deleteParentLoading by deleteParentLoadingState
    val sheetOpenState = remember { mutableStateOf(false) }
    var sheetOpen by sheetOpenState
    // addMode starts true, so the shared sheet opens in pairing mode unless something switches it
    // off, as openDetail does.
    val addModeState = remember { mutableStateOf(true) }
    var addMode by addModeState
    val selectedChildState = remember { mutableStateOf<ChildDto?>(null) }
    var selectedChild by selectedChildState
    val pairingCodeState = remember { mutableStateOf("") }
    var pairingCode by pairingCodeState
    var pairingBusy by remember { mutableStateOf(false) }
    var deleteDialogOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Separate sheet states keep the child sheet and the account sheet from sharing drag and
    // expansion state.
    val childSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val accountSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    LaunchedEffect(settings.baseUrl, settings.apiKey, settings.parentId) {
        // A blank id means no profile is chosen, so control goes back through onRequireProfile and
        // no load is attempted.
        if (settings.parentId.isBlank()) {
            onRequireProfile()
            return@LaunchedEffect
        }
        // The load is launched in the effect's scope, so a key change cancels a load that is
        // still running for the old server or account before starting the new one.
        loadChildren(settings, this, api, { loading = it }, { children = it }, snack)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Children") },
                actions = {
                    IconButton(onClick = {
                        loadChildren(settings, scope, api, { loading = it }, { children = it }, snack)
                    }) {
                        // Manual refresh loads in the composition scope rather than the effect
                        // scope, so a later key change does not cancel a refresh that is already
                        // running.
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                    }
                    SettingsToolbarAction(onOpenSettings)
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = {
                    if (settings.parentId.isBlank()) {
                        // Without a parent id the sheet is not opened and only a snackbar explains
                        // why; otherwise the lines below force pairing mode and clear any child or
                        // code left from a previous detail view before showing it.
                        scope.launch { snack.showSnackbar("Create a parent profile first") }
                        return@FloatingActionButton
                    }
                    addMode = true
                    selectedChild = null
                    pairingCode = ""
                    sheetOpen = true
                },
            ) {
                Icon(Icons.Default.Add, contentDescription = "Add child")
            }
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .padding(horizontal = 16.dp)
                .fillMaxSize(),
        ) {
            Spacer(Modifier.height(8.dp))
            // The account card is hidden while no parent id is set, matching the account sheet's
            // own guard further down.
            if (settings.parentId.isNotBlank()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { accountSheetOpen = true },
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Account", style = MaterialTheme.typography.labelMedium)
                            // A blank stored name falls back to the label Parent, here and in the
                            // account sheet.
                            Text(
                                settings.parentName.ifBlank { "Parent" },
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = "Account details",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            Text(
                "Children",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))

            // Branch order matters: the spinner appears only on a load with nothing to show yet, a
            // reload with children present keeps the old list visible, and the empty hint shows
            // once loading ends with no children, including after a failed first load.
            when {
                loading && children.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator()
                    }
                }
                children.isEmpty() -> {
                    Text(
                        "No devices yet. After the child registers, tap + and enter their pairing code.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                else -> {
                    // weight(1f) gives the list the height left in the column so it scrolls inside
                    // the screen, and the 88 dp bottom padding lets the last card scroll clear of
                    // the floating add button.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(bottom = 88.dp),
                    ) {
                        // Keying items by child id keeps each row's identity across reloads;
                        // LazyColumn requires keys to be unique, so two children sharing an id
                        // would fail when the list is laid out.
                        items(children.size, key = { index -> children[index].id }) { index ->
                            ParentHomeItem(children, index, addModeState, selectedChildState, sheetOpenState)
                        }
                    }
                }
            }
        }
    }

    // Checking parentId as well means the sheet disappears if the profile is cleared while it is
    // open, even though accountSheetOpen itself is not reset then.
    if (accountSheetOpen && settings.parentId.isNotBlank()) {
        ModalBottomSheet(
            onDismissRequest = { accountSheetOpen = false },
            sheetState = accountSheetState,
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 28.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Account", style = MaterialTheme.typography.titleLarge)
                Text(
                    settings.parentName.ifBlank { "Parent" },
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(8.dp))
                // Each action button first closes the account sheet, then navigates or raises the
                // delete confirmation, so only one overlay is up at a time.
                OutlinedButton(
                    onClick = {
                        accountSheetOpen = false
                        onChangeProfile()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Change profile")
                }
                OutlinedButton(
                    onClick = {
                        accountSheetOpen = false
                        showDeleteParentConfirm = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    Text("Delete current profile")
                }
                OutlinedButton(
                    onClick = { accountSheetOpen = false },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Cancel")
                }
            }
        }
    }

    // A swipe down or an outside tap performs the same reset as the Cancel button and closeSheet:
    // hide the sheet, clear the selection and clear the code.
    if (sheetOpen) {
        ModalBottomSheet(
            onDismissRequest = {
                sheetOpen = false
                selectedChild = null
                pairingCode = ""
            },
            sheetState = childSheetState,
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 32.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (addMode) {
                    Text("Add child", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Enter the 4-digit code shown on the child's device after they tap Register.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = pairingCode,
                        // Input longer than six characters is ignored; only digits are kept.
                        onValueChange = {
                            if (it.length <= 6) {
                                // The length test is on the raw text before filtering: pasting
                                // 12-34 (five characters) passes and becomes 1234, while a
                                // seven-character paste is dropped and the field keeps its
                                // previous value.
                                pairingCode = it.filter(Char::isDigit)
                            }
                        },
                        label = { Text("Pairing code") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = {
                            if (settings.parentId.isBlank()) {
                                scope.launch { snack.showSnackbar("Create a parent profile first") }
                                return@Button
                            }
                            if (pairingCode.length < 4) {
                                // Codes of four to six digits pass this check and are sent as
                                // typed; anything shorter stops here with a snackbar.
                                scope.launch { snack.showSnackbar("Enter the 4-digit code") }
                                return@Button
                            }
                            scope.launch {
                                // pairingBusy disables the Link button and shows its spinner until
                                // the claim call and its result handling are done.
                                pairingBusy = true
                                // On success the sheet closes and resets before loadChildren
                                // starts a fresh fetch, so the new child appears once that load
                                // finishes; on failure the sheet stays open with the code kept and
                                // the server message, or Link failed, is shown.
                                api.claimChildByCode(settings.baseUrl, settings.apiKey.ifBlank { null }, settings.parentId, pairingCode).fold(
                                    onSuccess = {
                                        sheetOpen = false
                                        selectedChild = null
                                        pairingCode = ""
                                        loadChildren(settings, scope, api, { loading = it }, { children = it }, snack)
                                    },
                                    onFailure = { snack.showSnackbar(it.message ?: "Link failed") },
                                )
                                // Reached on both outcomes, but since showSnackbar suspends until
                                // the message is dismissed or times out, after a failure the
                                // button stays disabled for as long as the snackbar is visible.
                                pairingBusy = false
                            }
                        },
                        enabled = !pairingBusy,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        if (pairingBusy) {
                            CircularProgressIndicator(modifier = Modifier.width(20.dp).height(20.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text("Link")
                    }
                } else {
                    // The detail branch relies on selectedChild being set whenever the sheet is
                    // open with addMode false, as openDetail ensures by setting all three holders
                    // together.
                    val dto = selectedChild!!
                    Text(dto.name, style = MaterialTheme.typography.titleLarge)
                    Text("Tunnel IP: ${dto.assignedIp}", style = MaterialTheme.typography.bodyMedium)
                    Text("ID: ${dto.id}", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    // Navigation is requested with the child's id first, then the sheet state is
                    // reset, so the sheet is gone when the user comes back to this screen.
                    Button(
                        onClick = {
                            onOpenChildBlocking(dto.id)
                            sheetOpen = false
                            selectedChild = null
                            pairingCode = ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Blocked apps") }
                    Spacer(Modifier.height(8.dp))
                    // This only raises the confirmation dialog; the sheet stays open underneath
                    // with selectedChild still set, which the dialog needs in order to show.
                    Button(
                        onClick = { deleteDialogOpen = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError,
                        ),
                    ) { Text("Delete device") }
                }
                // One Cancel serves both modes and applies the same three resets as the sheet's
                // dismissal.
                OutlinedButton(
                    onClick = {
                        sheetOpen = false
                        selectedChild = null
                        pairingCode = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Cancel") }
            }
        }
    }

    if (showDeleteParentConfirm) {
        // The id and saved-parents JSON are read from settings when the dialog is composed and
        // handed to deleteParentAction as values, so the action works on the profile that the
        // dialog was shown for.
        val parentId = settings.parentId
        val recentParentsJson = settings.recentParentsJson
        AlertDialog(
            onDismissRequest = {
                if (!deleteParentLoading) {
                    // While a delete is in flight, back presses and outside taps are ignored, so
                    // the dialog stays up until the request settles.
                    showDeleteParentConfirm = false
                }
            },
            title = { Text("Delete profile") },
            text = {
                Text("Delete the current parent profile on the server and remove it from this device?")
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteParentConfirm = false },
                    enabled = !deleteParentLoading,
                ) { Text("Cancel") }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // deleteParentLoading disables both buttons, so the removal cannot be
                            // started twice or cancelled halfway.
                            deleteParentAction(api, settings, parentId, deleteParentLoadingState, prefs, recentParentsJson, snack, onProfileDeleted, showDeleteParentConfirmState)
                        }
                    },
                    enabled = !deleteParentLoading,
                ) { Text("Delete") }
            },
        )
    }

    // Requires a selected child as well as the flag, so the dialog is never shown without a
    // target.
    if (deleteDialogOpen && selectedChild != null) {
        AlertDialog(
            onDismissRequest = { deleteDialogOpen = false },
            title = { Text("Remove this child?") },
            text = { Text("The device is deleted on the server and leaves this list.") },
            dismissButton = {
                TextButton(onClick = { deleteDialogOpen = false }) { Text("Cancel") }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteDialogOpen = false
                        val cid = selectedChild?.id ?: return@TextButton
                        scope.launch {
                            // The dialog closes before the request starts, and the id is read
                            // once, so later changes to selectedChild do not alter which child is
                            // removed; deleteChildAction gets the sheet, list and loading holders
                            // along with scope, so it works on the same state as the rest of this
                            // screen.
                            deleteChildAction(api, settings, cid, snack, sheetOpenState, selectedChildState, pairingCodeState, scope, loadingState, childrenState)
                        }
                    },
                ) { Text("Remove") }
            },
        )
    }
}

// Reloads the children list; does nothing while no parent profile is set.
internal fun loadChildren(
    settings: DemoSettings,
    scope: CoroutineScope,
    api: ParentalApi,
    setLoading: (Boolean) -> Unit,
    setChildren: (List<ChildDto>) -> Unit,
    snack: SnackbarHostState,
) {
    // Checked before launching, so no coroutine runs and no spinner appears for a missing profile;
    // the launch effect handles that case on its own by calling onRequireProfile.
    if (settings.parentId.isBlank()) return
    scope.launch {
        // The loading flag brackets only the network call.
        setLoading(true)
        val result = api.listChildren(settings.baseUrl, settings.apiKey.ifBlank { null }, settings.parentId)
        // Cleared before the result is handled because showSnackbar suspends until the message is
        // dismissed, so clearing it afterwards would keep the spinner up for as long as an error
        // is on screen.
        setLoading(false)
        // A failed load leaves the current list untouched and only reports the server message, or
        // Failed to load when the exception has none.
        result.fold(
            onSuccess = { setChildren(it) },
            onFailure = { snack.showSnackbar(it.message ?: "Failed to load") },
        )
    }
}

// Opens the detail sheet for c.
internal fun openDetail(
    sheetAdd: MutableState<Boolean>,
    detailChild: MutableState<ChildDto?>,
    showSheet: MutableState<Boolean>,
    c: ChildDto,
) {
    // Setting all three holders in one call opens the sheet in detail mode with its child already
    // chosen, which the detail branch's non-null read of selectedChild depends on.
    detailChild.value = c
    sheetAdd.value = false
    showSheet.value = true
}

// Closes the child sheet and clears its selection and code.
internal fun closeSheet(
    showSheet: MutableState<Boolean>,
    detailChild: MutableState<ChildDto?>,
    codeInput: MutableState<String>,
) {
    // Performs the same three resets that the home screen's Cancel button and sheet dismissal do
    // inline; addMode is left as it is, because each opening path sets it, true from the add
    // button and false from openDetail.
    showSheet.value = false
    detailChild.value = null
    codeInput.value = ""
}
