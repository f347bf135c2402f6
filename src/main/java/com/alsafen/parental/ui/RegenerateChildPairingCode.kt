/*
 * Asks the server for a fresh pairing code for the already registered child, using the saved base
 * URL, child id and access token. On success the new code and its expiry replace the stored ones
 * and a snackbar confirms it.
 */
package com.alsafen.parental.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.alsafen.parental.data.DemoPreferences
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi

internal suspend fun regenerateChildPairingCode(
    api: ParentalApi,
    settings: DemoSettings,
    regLoading: MutableState<Boolean>,
    prefs: DemoPreferences,
    snack: SnackbarHostState,
) {
    regLoading.value = true
    val r =
        api.regeneratePairingCode(
            settings.baseUrl,
            settings.childId,
            settings.childAccessToken,
        )
    // Cleared before the Result is inspected, so the loading flag resets on both success and
    // failure.
    regLoading.value = false
    r.onSuccess { reg ->
        prefs.setPairingCodeDisplay(reg.pairingCode)
        prefs.setPairingExpiresAt(reg.expiresAt)
        snack.showSnackbar("New code generated")
    }.onFailure { e ->
        snack.showSnackbar(e.message ?: "Could not refresh code")
    }
}
