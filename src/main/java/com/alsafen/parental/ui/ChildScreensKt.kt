/*
 * Builds the child-phone screen, which registers the phone, shows and renews its pairing code,
 * turns a WireGuard tunnel on and off, and clears the device. The private suspend helpers take the
 * screen's MutableState holders and snackbar host. Each helper sets a loading flag around a
 * WireGuardSession call, then reads wg.isUp back into the switch state. ChildDeviceScreen keeps
 * its UI state in remember and runs every network or tunnel action in a coroutine from
 * rememberCoroutineScope. Whether the phone counts as registered comes from settings.childId on
 * each recomposition, not from local state.
 */
package com.alsafen.parental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alsafen.parental.MyApplication
import com.alsafen.parental.data.DemoPreferences
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi
import com.alsafen.parental.data.WireGuardConfigResponse
import com.alsafen.parental.data.buildWgQuickString
import com.alsafen.parental.vpn.WireGuardSession
import kotlinx.coroutines.launch

/**
 * Takes the tunnel down before clearing stored data, then resets the fetched config, wg-quick text
 * and typed name, so the tunnel address line and the name field start empty again.
 */
private suspend fun clearChildDevice(
    wg: WireGuardSession,
    prefs: DemoPreferences,
    snack: SnackbarHostState,
    vpnLoading: MutableState<Boolean>,
    up: MutableState<Boolean>,
    cfg: MutableState<WireGuardConfigResponse?>,
    wgQuick: MutableState<String?>,
    displayName: MutableState<String>
) {
    vpnLoading.value = true
    wg.down()
    vpnLoading.value = false
    // Copies wg.isUp instead of writing false, so the switch shows the session's real state even
    // if down() left it up.
    up.value = wg.isUp
    prefs.clearChildDevice()
    cfg.value = null
    wgQuick.value = null
    displayName.value = ""
    // showSnackbar suspends until the snackbar is dismissed, so this coroutine stays active until
    // then.
    snack.showSnackbar(message = "Device cleared on this phone")
}

private suspend fun disconnectTunnel(
    wg: WireGuardSession,
    snack: SnackbarHostState,
    vpnLoading: MutableState<Boolean>,
    up: MutableState<Boolean>
) {
    vpnLoading.value = true
    wg.down()
    vpnLoading.value = false
    up.value = wg.isUp
    snack.showSnackbar(message = "Disconnected")
}

/**
 * wg.up returns a Result; a failure shows the exception's message, or "VPN failed" when the
 * exception or its message is null.
 */
private suspend fun connectTunnel(
    wg: WireGuardSession,
    wgQuick: String,
    snack: SnackbarHostState,
    vpnLoading: MutableState<Boolean>,
    up: MutableState<Boolean>
) {
    vpnLoading.value = true
    val result = wg.up(wgQuick)
    vpnLoading.value = false
    // Set from the session after the call, so a failed start leaves the switch off.
    up.value = wg.isUp
    if (result.isSuccess) {
        snack.showSnackbar(message = "Tunnel is up")
    } else {
        val err = result.exceptionOrNull()
        snack.showSnackbar(message = err?.message ?: "VPN failed")
    }
}

private suspend fun warnEmptyName(snack: SnackbarHostState) {
    snack.showSnackbar(message = "Enter a name")
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChildDeviceScreen(
    prefs: DemoPreferences,
    settings: DemoSettings,
    api: ParentalApi,
    snack: SnackbarHostState,
    onOpenSettings: () -> Unit,
) {
    // The session lives on the application object, so its state outlives this composable; the cast
    // requires the application class to be MyApplication.
    val wg = (LocalContext.current.applicationContext as MyApplication).wireGuardSession
    val scope = rememberCoroutineScope()
    val vpnLoading = remember { mutableStateOf(false) }
    // remember reads wg.isUp only on first composition; after that, only the helpers update this
    // value.
    val up = remember { mutableStateOf(wg.isUp) }
    val cfg = remember { mutableStateOf<WireGuardConfigResponse?>(null) }
    val wgQuick = remember { mutableStateOf<String?>(null) }
    val displayName = remember { mutableStateOf("") }
    val regLoading = remember { mutableStateOf(false) }
    val showRegisterSheet = remember { mutableStateOf(false) }
    var showCode by remember { mutableStateOf(false) }
    // Not remembered: it is recomputed from settings on every recomposition, so it depends on
    // settings being current.
    val registered = settings.childId.isNotBlank()

    Scaffold(
        topBar = { TopAppBar(title = { Text("Child device") }, actions = { SettingsToolbarAction(onOpenSettings) }) },
    ) { inner ->
        Column(
            modifier = Modifier.padding(inner).padding(16.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (registered) "Registered. ID: ${settings.childId}" else "Register this phone, then show its pairing code to your parent.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Stays visible after registration too, and is disabled while regLoading is true.
            Button(
                onClick = { showRegisterSheet.value = true },
                enabled = !regLoading.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Register this phone") }
            if (registered) {
                OutlinedButton(onClick = { showCode = true }, modifier = Modifier.fillMaxWidth()) { Text("Show pairing code") }
                // Once tapped, the code stays visible for as long as this composable keeps its
                // remembered state.
                if (showCode) {
                    Text(settings.pairingCodeDisplay, style = MaterialTheme.typography.displaySmall)
                    Text("Expires ${settings.pairingExpiresAt}", style = MaterialTheme.typography.bodySmall)
                }
                OutlinedButton(
                    onClick = { scope.launch { regenerateChildPairingCode(api, settings, regLoading, prefs, snack) } },
                    enabled = !regLoading.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("New code") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("VPN tunnel", modifier = Modifier.weight(1f))
                    // Disabled while vpnLoading is true, which blocks a second toggle while a
                    // fetch or tunnel call is running.
                    Switch(
                        checked = up.value,
                        onCheckedChange = { on ->
                            scope.launch {
                                // The off path only disconnects and ends the coroutine; the config
                                // already fetched stays in cfg.
                                if (!on) return@launch disconnectTunnel(wg, snack, vpnLoading, up)
                                // The config is fetched with the child's own token, and the tunnel
                                // is built from it and the private key kept on this phone.
                                vpnLoading.value = true
                                // Fetch errors come back as a failed Result, and the flag is
                                // cleared before the result is handled, so the switch becomes
                                // usable again either way.
                                val r = api.childConfig(settings.baseUrl, null, null, settings.childAccessToken, settings.childId)
                                vpnLoading.value = false
                                // The config is stored before the tunnel starts. If the fetch
                                // succeeds but up() fails, the tunnel address is still shown while
                                // the switch stays off. connectTunnel sets the loading flag again
                                // for its own call.
                                r.onSuccess { c ->
                                    cfg.value = c
                                    val text = buildWgQuickString(settings.childPrivateKeyB64, c)
                                    wgQuick.value = text
                                    connectTunnel(wg, text, snack, vpnLoading, up)
                                }.onFailure { e ->
                                    snack.showSnackbar(e.message ?: "Could not get the tunnel config")
                                }
                            }
                        },
                        enabled = !vpnLoading.value,
                    )
                }
                // Shown whenever a config has been fetched, including after a disconnect; only
                // clearChildDevice sets it back to null.
                cfg.value?.let { Text("Tunnel address: ${it.clientAddress}", style = MaterialTheme.typography.bodySmall) }
                // Unlike the other actions, this button has no enabled condition, so it can be
                // pressed during a tunnel or registration call.
                OutlinedButton(
                    onClick = { scope.launch { clearChildDevice(wg, prefs, snack, vpnLoading, up, cfg, wgQuick, displayName) } },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Clear device") }
            }
        }
    }

    // The sheet sits outside the Scaffold, so it can open in either registration state; dismissing
    // it only resets the flag, and the typed name is kept.
    if (showRegisterSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showRegisterSheet.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 32.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Register this phone", style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(
                    value = displayName.value,
                    onValueChange = { displayName.value = it },
                    label = { Text("Child's name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The same regLoading flag disables this button and the main register button, so
                // only one registration request can run from this screen at a time.
                Button(
                    onClick = {
                        scope.launch {
                            // isBlank rejects names made only of whitespace, such as "   ", but an
                            // accepted name is passed on untrimmed.
                            if (displayName.value.isBlank()) {
                                warnEmptyName(snack)
                            } else {
                                registerChildForPairing(settings, prefs, api, displayName.value, regLoading, snack, showRegisterSheet)
                            }
                        }
                    },
                    enabled = !regLoading.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Register") }
            }
        }
    }
}
