/*
 * Starts the app's Compose UI: inside the theme it creates one snackbar host state and passes it
 * both to the Scaffold's snackbar slot and to ParentalAppNav. Screens reached through navigation
 * can therefore post messages that appear in the host the Scaffold shows.
 */
package com.alsafen.parental

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.alsafen.parental.ui.ParentalAppNav
import com.alsafen.parental.ui.theme.MyParentalTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MyParentalTheme {
                // remember keeps one SnackbarHostState across recompositions; a fresh one each
                // time would lose queued messages.
                val snackbarHostState = remember { SnackbarHostState() }
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
                ) { _: PaddingValues ->
                    ParentalAppNav(snack = snackbarHostState)
                }
            }
        }
    }
}
