package com.alsafen.parental.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.alsafen.parental.data.DemoPreferences
import com.alsafen.parental.data.WireGuardConfigResponse
import com.alsafen.parental.vpn.WireGuardSession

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
    // Read the session's own state rather than assuming the tunnel went down, so the toggle
    // matches reality.
    up.value = wg.isUp
    // Stored device data is wiped only after the tunnel is down.
    prefs.clearChildDevice()
    cfg.value = null
    wgQuick.value = null
    displayName.value = ""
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
    // Taken from the session even when the call fails, so a partial start still shows correctly.
    up.value = wg.isUp
    if (result.isSuccess) {
        snack.showSnackbar(message = "Tunnel is up")
    } else {
        val err = result.exceptionOrNull()
        // An exception without a message falls back to a generic text.
        snack.showSnackbar(message = err?.message ?: "VPN failed")
    }
}

private suspend fun warnEmptyName(snack: SnackbarHostState) {
    snack.showSnackbar(message = "Enter a name")
}
