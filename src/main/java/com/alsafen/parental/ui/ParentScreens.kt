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
import androidx.compose.foundation.lazy.items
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
 * Stored entries may carry fields SavedParent does not declare. Ignoring unknown keys lets those
 * entries still decode instead of failing the whole list.
 */
private val prefsJson = Json { ignoreUnknownKeys = true }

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
    var sheetVisible by remember { mutableStateOf(false) }
    var nameText by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // This skips the half-height stop, so the sheet opens fully expanded with the text field and
    // buttons visible.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // This is re-parsed only when the stored JSON string changes. Malformed or empty JSON falls
    // back to an empty list, which hides the "On this device" section rather than crashing the
    // screen.
    val recentParents = remember(settings.recentParentsJson) {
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
            OutlinedButton(
                onClick = {
                    nameText = ""
                    sheetVisible = true
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Create new parent profile")
            }
            if (recentParents.isNotEmpty()) {
                Text(
                    text = "On this device",
                    style = MaterialTheme.typography.labelLarge,
                )
                recentParents.forEach { parent ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            scope.launch {
                                // showSnackbar suspends until the snackbar is dismissed or times
                                // out. So saving the parent, setting the id and navigating all
                                // wait for it. Moving this line after onContinue would change that
                                // order.
                                snack.showSnackbar("Signed in as ${parent.name}")
                                // The parent is saved before its id is set, so whatever reacts to
                                // the new parentId finds the saved entry already in place.
                                prefs.saveParent(parent)
                                settings.setParentId(parent.id)
                                onContinue()
                            }
                        },
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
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
                Button(
                    onClick = {
                        if (nameText.isBlank()) {
                            scope.launch { snack.showSnackbar("Enter a name") }
                            return@Button
                        }
                        scope.launch {
                            // While busy is true the Create button is disabled, which keeps a
                            // second tap from starting a parallel createParent call.
                            busy = true
                            api.createParent(settings, nameText, prefs)
                            busy = false
                            // The sheet closes and onContinue runs once createParent returns; its
                            // return value is not checked here.
                            sheetVisible = false
                            onContinue()
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (busy) {
                        CircularProgressIndicator(modifier = Modifier.width(20.dp).height(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("Create")
                }
                OutlinedButton(
                    onClick = { sheetVisible = false },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Cancel") }
            }
        }
    }
}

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
    // The list lives only in remembered state. It is empty again each time this screen enters
    // composition, until the first load finishes.
    var children by remember { mutableStateOf<List<ChildDto>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var accountSheetOpen by remember { mutableStateOf(false) }
    var switchDialogOpen by remember { mutableStateOf(false) }
    var linkBusy by remember { mutableStateOf(false) }
    var sheetOpen by remember { mutableStateOf(false) }
    // When true, the child sheet shows the pairing form; when false, it shows details for
    // selectedChild.
    var addMode by remember { mutableStateOf(true) }
    var selectedChild by remember { mutableStateOf<ChildDto?>(null) }
    var pairingCode by remember { mutableStateOf("") }
    var pairingBusy by remember { mutableStateOf(false) }
    var deleteDialogOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val childSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val accountSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The effect restarts whenever the base URL, API key or parent id changes, so the list reloads
    // for each new server or account. A blank id sends the user to profile setup without making
    // any request.
    LaunchedEffect(settings.baseUrl, settings.apiKey, settings.parentId) {
        if (settings.parentId.isBlank()) {
            onRequireProfile()
            return@LaunchedEffect
        }
        // The load is launched in the screen's remembered scope, not the effect's scope. A key
        // change therefore does not cancel a load that is already running; it only starts another
        // one.
        loadChildren(settings, scope, api, { loading = it }, { children = it }, snack)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Children") },
                actions = {
                    IconButton(onClick = {
                        loadChildren(settings, scope, api, { loading = it }, { children = it }, snack)
                    }) {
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
                        // This mirrors the check in the Link button. Without a parent id, pairing
                        // has no account to attach the child to.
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

            when {
                // The full-screen spinner appears only when there is nothing to show yet. A
                // refresh with children already loaded keeps the list on screen while it reloads.
                loading && children.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator()
                    }
                }
                // This branch is also reached after a failed first load, because a failure leaves
                // the list empty.
                children.isEmpty() -> {
                    Text(
                        "No devices yet. After the child registers, tap + and enter their pairing code.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(bottom = 88.dp),
                    ) {
                        // Items are keyed by child id so rows keep their identity across reloads.
                        // Ids must be unique, because LazyColumn throws when the same key appears
                        // twice.
                        items(children, key = { it.id }) { child ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    addMode = false
                                    selectedChild = child
                                    sheetOpen = true
                                },
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text("Account", style = MaterialTheme.typography.labelMedium)
                                        Text(child.name, style = MaterialTheme.typography.titleSmall)
                                    }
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
        }
    }

    // This also requires a parent id, so the sheet closes on its own if the profile is cleared
    // while it is open.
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
                        switchDialogOpen = true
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
                                // The length check runs on the raw input, before filtering.
                                // "12-34" (5 characters) becomes "1234", but a 7-character paste
                                // is rejected outright, even if it holds fewer digits.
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
                                scope.launch { snack.showSnackbar("Enter the 4-digit code") }
                                return@Button
                            }
                            scope.launch {
                                pairingBusy = true
                                // On failure, showSnackbar suspends until the message is
                                // dismissed. pairingBusy therefore stays true, and Link stays
                                // disabled, for as long as the error is on screen.
                                api.pairChild(settings, pairingCode).fold(
                                    onSuccess = {
                                        sheetOpen = false
                                        selectedChild = null
                                        pairingCode = ""
                                        loadChildren(settings, scope, api, { loading = it }, { children = it }, snack)
                                    },
                                    onFailure = { snack.showSnackbar(it.message ?: "Link failed") },
                                )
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
                    // The details branch is reached only through a card click, which sets
                    // selectedChild together with addMode = false. Every handler that clears
                    // selectedChild also sets sheetOpen = false in the same step, so the sheet is
                    // gone before a null could be read here.
                    val dto = selectedChild!!
                    Text(dto.name, style = MaterialTheme.typography.titleLarge)
                    Text("Tunnel IP: ${dto.assignedIp}", style = MaterialTheme.typography.bodyMedium)
                    Text("ID: ${dto.id}", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    // The id is passed on before the local selection is cleared. dto was read at
                    // composition, so clearing selectedChild does not affect this call.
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
                    Button(
                        onClick = { deleteDialogOpen = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError,
                        ),
                    ) { Text("Delete device") }
                }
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

    if (switchDialogOpen) {
        // The id and JSON are read when the dialog composes. The removal then acts on the profile
        // the dialog was shown for, even if settings change while it runs.
        val parentId = settings.parentId
        val recentParentsJson = settings.recentParentsJson
        AlertDialog(
            onDismissRequest = {
                if (!linkBusy) {
                    switchDialogOpen = false
                }
            },
            title = { Text("Delete profile") },
            text = {
                Text("Clear the current parent profile from this app? This only removes it locally on this device.")
            },
            dismissButton = {
                TextButton(
                    onClick = { switchDialogOpen = false },
                    enabled = !linkBusy,
                ) { Text("Cancel") }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // linkBusy disables both buttons, so the removal cannot be started
                            // twice or cancelled halfway.
                            linkBusy = true
                            prefs.removeParent(parentId, recentParentsJson)
                            linkBusy = false
                            switchDialogOpen = false
                            // onProfileDeleted runs only after the local removal has finished and
                            // the dialog is closed.
                            onProfileDeleted()
                        }
                    },
                    enabled = !linkBusy,
                ) { Text("Delete") }
            },
        )
    }

    // The dialog depends on a selected child. Closing the child sheet clears the selection, which
    // also hides this dialog.
    if (deleteDialogOpen && selectedChild != null) {
        AlertDialog(
            onDismissRequest = { deleteDialogOpen = false },
            title = { Text("Remove this child? (Placeholder)") },
            text = { Text("Placeholder only. Server cleanup is not wired into this UI anymore.") },
            dismissButton = {
                TextButton(onClick = { deleteDialogOpen = false }) { Text("Cancel") }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteDialogOpen = false
                        scope.launch {
                            sheetOpen = false
                            selectedChild = null
                            pairingCode = ""
                            loadChildren(settings, scope, api, { loading = it }, { children = it }, snack)
                        }
                    },
                ) { Text("Remove") }
            },
        )
    }
}

// Reloads the children list; does nothing while no parent profile is set.
private fun loadChildren(
    settings: DemoSettings,
    scope: CoroutineScope,
    api: ParentalApi,
    setLoading: (Boolean) -> Unit,
    setChildren: (List<ChildDto>) -> Unit,
    snack: SnackbarHostState,
) {
    // The refresh button and a successful pairing reach here without checking for a parent id, so
    // this guard keeps them from requesting a list for no account.
    if (settings.parentId.isBlank()) return
    scope.launch {
        setLoading(true)
        // A blank API key is passed as null, never as an empty string.
        val result = api.listChildren(settings.baseUrl, settings.apiKey.ifBlank { null }, settings.parentId)
        // loading is cleared before the result is handled, so on failure the spinner stops before
        // the error snackbar appears. A failure leaves the previous list in place, because
        // setChildren is not called.
        setLoading(false)
        result.fold(
            onSuccess = { setChildren(it) },
            onFailure = { snack.showSnackbar(it.message ?: "Failed to load") },
        )
    }
}
