/*
 * Wraps the app's content in MaterialTheme with its default colors, typography and shapes.
 */
package com.alsafen.parental.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun MyParentalTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
