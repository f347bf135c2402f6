/*
 * Deletes a parent profile through the API while a loading flag is raised. On success it closes
 * the confirm dialog, removes the profile from local preferences, shows a message, then calls
 * onProfileDeleted.
 */
package com.alsafen.parental.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.alsafen.parental.data.DemoPreferences
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi

internal suspend fun deleteParentAction(
    api: ParentalApi,
    settings: DemoSettings,
    pid: String,
    deleteParentLoading: MutableState<Boolean>,
    prefs: DemoPreferences,
    recentJson: String,
    snack: SnackbarHostState,
    onProfileDeleted: () -> Unit,
    showDeleteParentConfirm: MutableState<Boolean>,
) {
    deleteParentLoading.value = true
    val r = api.deleteParent(settings.baseUrl, settings.apiKey.ifBlank { null }, pid)
    // Cleared before the result is checked, so loading ends on success and failure alike.
    deleteParentLoading.value = false
    r.onSuccess {
        showDeleteParentConfirm.value = false
        prefs.removeParentProfileLocally(recentJson, pid)
        snack.showSnackbar("Profile deleted")
        onProfileDeleted()
    }.onFailure { e ->
        snack.showSnackbar(e.message ?: "Delete failed")
    }
}
