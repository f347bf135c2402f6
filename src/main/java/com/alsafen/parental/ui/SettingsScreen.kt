/*
 * Holds the settings screen, where the server URL and API key are edited and saved through
 * DemoPreferences and the server's health is checked, and the gear action that other screens put
 * in their top bars. The field text lives in local state keyed on the stored values, so a save
 * that changes what is stored resets the fields to it. Save and Test connection each launch a
 * coroutine in the screen's scope. The health check uses the URL as typed, not the stored one, and
 * its summary stays on screen until the next check replaces it.
 */
package com.alsafen.parental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alsafen.parental.data.DemoPreferences
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi
import kotlinx.coroutines.launch

/**
 * Gear button for a top bar's actions slot; its content description "Settings" is how the tests
 * find and press it.
 */
@Composable
fun SettingsToolbarAction(onOpenSettings: () -> Unit) {
    IconButton(onClick = onOpenSettings) {
        Icon(Icons.Default.Settings, contentDescription = "Settings")
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    prefs: DemoPreferences,
    settings: DemoSettings,
    api: ParentalApi,
    snack: SnackbarHostState,
    onBack: () -> Unit,
    onResetToRoleSelect: () -> Unit,
) {
    // The fields start from the stored values and follow them after each save.
    var baseUrl by remember(settings.baseUrl) { mutableStateOf(settings.baseUrl) }
    var apiKey by remember(settings.apiKey) { mutableStateOf(settings.apiKey) }
    // Last health summary or failure text; null until the first check, so no line shows before it.
    var health by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier.padding(inner).padding(16.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = baseUrl,
                onValueChange = { baseUrl = it },
                label = { Text("Server URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = apiKey,
                onValueChange = { apiKey = it },
                label = { Text("API key") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The text goes to the store exactly as typed; SettingsTest expects the stored URL and
            // key to come back trimmed and the URL without its trailing slash.
            Button(
                onClick = {
                    scope.launch {
                        // URL, then key, are written one after the other, each awaited, and
                        // "Saved" shows only after both; an exception from either write ends the
                        // coroutine before the snackbar.
                        prefs.setBaseUrl(baseUrl)
                        prefs.setApiKey(apiKey)
                        snack.showSnackbar("Saved")
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save") }
            // getOrThrow inside runCatching folds a failed Result and a thrown exception into one
            // failure. On success, null parts are dropped by listOfNotNull: status "ok", database
            // "memory" and no error give "Server: ok, database: memory". On failure the message is
            // used, or the exception's class name when it has none.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // A URL that is not one at all fails like an unreachable server.
                        health = runCatching { api.health(baseUrl).getOrThrow() }.fold(
                            onSuccess = { h -> listOfNotNull("Server: ${h.status}", h.database?.let { "database: $it" }, h.error).joinToString(", ") },
                            onFailure = { "Connection failed: ${it.message ?: it::class.simpleName}" },
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Test connection") }
            // Shown below the buttons; each new check overwrites it, and nothing clears it while
            // the screen stays.
            health?.let { Text(it) }
            // Calls back only; what role selection means and how it is reached is left to the
            // caller.
            OutlinedButton(onClick = onResetToRoleSelect, modifier = Modifier.fillMaxWidth()) {
                Text("Back to role selection")
            }
        }
    }
}
