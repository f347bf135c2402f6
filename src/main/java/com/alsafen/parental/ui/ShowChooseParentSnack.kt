/*
 * Shows a snackbar prompting for a parent profile, callable only within this file.
 */
package com.alsafen.parental.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun showChooseParentSnack(snack: SnackbarHostState) {
    snack.showSnackbar("Choose a parent profile first")
}
