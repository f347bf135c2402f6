/*
 * Creates a parent profile on the server from the trimmed name; on success it saves it as current
 * and recent parent, closes the create sheet and continues, while failure only shows its message.
 */
package com.alsafen.parental.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.alsafen.parental.data.DemoPreferences
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi
import com.alsafen.parental.data.SavedParent

internal suspend fun createParentFlow(api: ParentalApi, settings: DemoSettings, createLoading: MutableState<Boolean>, createName: MutableState<String>, prefs: DemoPreferences, snack: SnackbarHostState, onContinue: () -> Unit, showCreateSheet: MutableState<Boolean>) {
    createLoading.value = true
    // A blank API key is passed as null.
    val r =
        api.createParent(settings.baseUrl, settings.apiKey.ifBlank { null }, createName.value.trim())
    // Cleared before either branch, so loading stops on failure too.
    createLoading.value = false
    r.onSuccess {
        prefs.setParentId(it.id)
        prefs.setParentName(it.name)
        prefs.rememberParentFromStore(settings.recentParentsJson, SavedParent(it.id, it.name))
        snack.showSnackbar("Profile created")
        showCreateSheet.value = false
        onContinue()
    }.onFailure {
        snack.showSnackbar(it.message ?: "Failed")
    }
}
