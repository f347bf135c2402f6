/*
 * Asks for a name via a snackbar, suspending until dismissed.
 */
package com.alsafen.parental.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun parentProfileNameRequired(snack: SnackbarHostState) {
    snack.showSnackbar("Enter a name")
}
