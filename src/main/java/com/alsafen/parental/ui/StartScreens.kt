/*
 * Holds the two first screens of the app: a welcome page with one Continue button, and a role
 * choice between Parent and Child. Both put the shared gear action in their top bar and only call
 * back the lambdas they are given, keeping no state of their own. Where Continue, Parent and Child
 * lead, and whether the choice is stored, is decided by the caller.
 */
package com.alsafen.parental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WelcomeScreen(onContinue: () -> Unit, onOpenSettings: () -> Unit) {
    // The gear in the actions slot makes Settings reachable before onboarding is finished.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Welcome") }, actions = { SettingsToolbarAction(onOpenSettings) }) },
    ) { inner ->
        Column(
            modifier = Modifier.padding(inner).padding(16.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Title and a short description of both roles, stacked with 12 dp gaps.
            Text("Parental control", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Parents pair their children's phones and choose what is blocked and when. A child's phone registers, shows a pairing code and runs the family's VPN tunnel.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Full-width button; the caller decides what finishing the welcome step records.
            Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text("Continue") }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoleSelectScreen(onOpenSettings: () -> Unit, onParent: () -> Unit, onChild: () -> Unit) {
    // The title text is what ParentFlowTest waits for to know that the role screen is showing.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Who uses this phone?") }, actions = { SettingsToolbarAction(onOpenSettings) }) },
    ) { inner ->
        Column(
            modifier = Modifier.padding(inner).padding(16.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Parent is the filled button and Child the outlined one; both only call back.
            Button(onClick = onParent, modifier = Modifier.fillMaxWidth()) { Text("Parent") }
            OutlinedButton(onClick = onChild, modifier = Modifier.fillMaxWidth()) { Text("Child") }
        }
    }
}
