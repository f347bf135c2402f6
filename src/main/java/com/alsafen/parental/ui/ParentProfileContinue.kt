/*
 * Signs in as a saved parent: stores it as current and recent parent, confirms, then continues.
 */
package com.alsafen.parental.ui

import androidx.compose.material3.SnackbarHostState

import com.alsafen.parental.data.DemoPreferences
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.SavedParent

internal suspend fun parentProfileContinue(prefs: DemoPreferences, p: SavedParent, settings: DemoSettings, snack: SnackbarHostState, onContinue: () -> Unit) {
    prefs.setParentId(p.id)
    prefs.setParentName(p.name)
    prefs.rememberParentFromStore(settings.recentParentsJson, p)
    // showSnackbar suspends until dismissed, so onContinue runs afterward.
    snack.showSnackbar("Signed in as ${p.name}")
    onContinue()
}
