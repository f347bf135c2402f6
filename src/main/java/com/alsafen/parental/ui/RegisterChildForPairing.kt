/*
 * Registers this device as a child awaiting pairing. It makes sure a WireGuard key pair exists,
 * then sends the child name and public key to the server. On success it stores the returned child
 * id, access token, pairing code and expiry, then closes the register sheet.
 */
package com.alsafen.parental.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.alsafen.parental.data.DemoPreferences
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi
import com.alsafen.parental.data.generateWireGuardKeyPair

internal suspend fun registerChildForPairing(
    settings: DemoSettings,
    prefs: DemoPreferences,
    api: ParentalApi,
    childName: String,
    regLoading: MutableState<Boolean>,
    snack: SnackbarHostState,
    showRegisterSheet: MutableState<Boolean>,
) {
    regLoading.value = true
    // Create and store a key pair the first time, otherwise reuse the saved public key.
    val pub =
        if (settings.childPublicKeyB64.isBlank()) {
            // Both halves are saved to preferences so later calls reuse them, and only the public
            // half (second) is sent to the server.
            generateWireGuardKeyPair().also { (priv, pubKey) ->
                prefs.setChildPrivateKeyB64(priv)
                prefs.setChildPublicKeyB64(pubKey)
            }.second
        } else {
            settings.childPublicKeyB64
        }
    val r = api.registerChildForPairing(settings.baseUrl, childName, pub)
    regLoading.value = false
    r.onSuccess { reg ->
        prefs.setChildId(reg.childId)
        prefs.setChildAccessToken(reg.accessToken)
        prefs.setPairingExpiresAt(reg.expiresAt)
        prefs.setPairingCodeDisplay(reg.pairingCode)
        snack.showSnackbar("Registered — tap Show pairing code when your parent is ready")
        // The sheet stays open on failure, so the user can retry without re-entering anything.
        showRegisterSheet.value = false
    }.onFailure { e ->
        snack.showSnackbar(e.message ?: "Register failed")
    }
}
