/*
 * Tests the settings screen end to end: the URL and key are saved trimmed, the health check
 * reports the server's state or a failure for an unreachable URL, and the reset button leads back
 * to role selection.
 */
package com.alsafen.parental

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsTest : AppTest() {
    @Test
    fun savesTrimmedTestsTheConnectionAndGoesBackToRoles() {
        launch(onboarded = false)
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor(url)
        // Spaces and a trailing slash around the URL, and spaces around the key, must be gone in
        // what is stored.
        compose.onNodeWithText("Server URL").performTextReplacement("  $url/ ")
        compose.onNodeWithText("API key").performTextReplacement(" other-key ")
        click("Save")
        compose.waitUntil(5_000) { stored().apiKey == "other-key" }
        assertEquals(url, stored().baseUrl)
        click("Test connection")
        // The server reports status "ok" and database "memory", which the screen joins into one
        // line.
        waitFor("Server: ok, database: memory")

        // Port 1 on the local host has nothing listening, so the check must fail; it uses the
        // typed URL without saving it.
        compose.onNodeWithText("Server URL").performTextReplacement("http://127.0.0.1:1")
        click("Test connection")
        waitFor("Connection failed", substring = true)

        click("Back to role selection")
        waitFor("Parent")
        waitFor("Child")
    }
}
