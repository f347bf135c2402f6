/*
 * Deletes one child through the API. On success it confirms, closes the detail sheet and reloads
 * the list. On failure it shows the error text or a fallback.
 */
package com.alsafen.parental.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.alsafen.parental.data.ChildDto
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi
import kotlinx.coroutines.CoroutineScope

/** Removes a child row server-side, closes the sheet, refreshes the list. */
internal suspend fun deleteChildAction(
    api: ParentalApi,
    settings: DemoSettings,
    cid: String,
    snack: SnackbarHostState,
    showSheet: MutableState<Boolean>,
    detailChild: MutableState<ChildDto?>,
    codeInput: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    list: MutableState<List<ChildDto>>,
) {
    // A blank API key is sent as null.
    api.deleteChild(
        settings.baseUrl,
        settings.apiKey.ifBlank { null },
        settings.parentId,
        cid,
    ).onSuccess {
        // showSnackbar suspends until the snackbar is dismissed, so the sheet closes and the
        // reload starts only after that.
        snack.showSnackbar("Removed")
        closeSheet(showSheet, detailChild, codeInput)
        loadChildren(settings, scope, api, { loading.value = it }, { list.value = it }, snack)
    }.onFailure { e ->
        snack.showSnackbar(e.message ?: "Delete failed")
    }
}
