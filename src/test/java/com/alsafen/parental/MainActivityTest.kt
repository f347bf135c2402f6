/*
 * Checks a first start with nothing stored, without the AppTest setup: MainActivity built from the
 * manifest opens on the welcome screen, and the application's tunnel is down.
 */
package com.alsafen.parental

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun startsFromTheManifestOnTheWelcomeScreen() {
        // No URL, key or onboarding flag is stored first, so the welcome screen is the expected
        // first screen.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = activity.application as MyApplication
        assertFalse(app.wireGuardSession.isUp)
        // The activity's content is invoked inside the rule's host; the !! fails the test if the
        // activity exposes none.
        compose.setContent { activity.content!!() }
        compose.onNodeWithText("Welcome").assertExists()
        compose.onNodeWithText("Continue").assertExists()
    }
}
