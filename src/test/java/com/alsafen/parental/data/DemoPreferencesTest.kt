/*
 * Checks DemoPreferences against a Robolectric application. Each test writes through the suspend
 * setters, or through rememberParentFromStore and removeParentProfileLocally, then reads back the
 * first value of the settings flow. The recent-parents list is stored as JSON text, and the
 * helpers decode it into "id:name" strings so that a whole list can be compared in one assert.
 */
package com.alsafen.parental.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DemoPreferencesTest {
    private val prefs = DemoPreferences(RuntimeEnvironment.getApplication())

    private fun stored() = runBlocking { prefs.settings.first() }

    private fun recentIds() = json.decodeFromString<List<SavedParent>>(stored().recentParentsJson).map { "${it.id}:${it.name}" }

    /**
     * The list to update is passed in as text, and by default it is whatever is stored now, so
     * successive calls build on each other.
     */
    private fun remember(id: String, name: String, from: String = stored().recentParentsJson) =
        runBlocking { prefs.rememberParentFromStore(from, SavedParent(id, name)) }

    @Test
    fun recentParentsAreNewestFirstOnePerIdAndAtMostEight() {
        (1..9).forEach { remember("p$it", "P$it") }
        // After nine entries only p9 down to p2 remain. Remembering p5 again moves it to the front
        // with its new name instead of adding a second p5, and the list stays at eight.
        remember("p5", "New")
        assertEquals(listOf("p5:New", "p9:P9", "p8:P8", "p7:P7", "p6:P6", "p4:P4", "p3:P3", "p2:P2"), recentIds())
        // Source text that is not valid JSON counts as an empty list, so only the new entry
        // remains.
        remember("x", "X", from = "not json")
        assertEquals(listOf("x:X"), recentIds())
    }

    @Test
    fun localRemovalDropsTheCurrentProfileAndABlankIdChangesNothing() {
        remember("p1", "A")
        remember("p2", "B")
        runBlocking {
            prefs.setParentId("p1")
            prefs.setParentName("A")
            // An id that is only a space must leave the current profile and the list unchanged.
            prefs.removeParentProfileLocally(stored().recentParentsJson, " ")
        }
        assertEquals(Triple("p1", "A", listOf("p2:B", "p1:A")), Triple(stored().parentId, stored().parentName, recentIds()))
        // Removing the current profile's id also blanks the stored parent id and name.
        runBlocking { prefs.removeParentProfileLocally(stored().recentParentsJson, "p1") }
        assertEquals(Triple("", "", listOf("p2:B")), Triple(stored().parentId, stored().parentName, recentIds()))
        // Unparseable source text yields an empty stored list, even though the removed id was
        // never in it.
        runBlocking { prefs.removeParentProfileLocally("{", "p9") }
        assertEquals(emptyList<String>(), recentIds())
    }

    @Test
    fun blankServerSettingsReadBackAsTheDefaults() {
        runBlocking {
            // Blank values are written, but the settings read them back as the defaults.
            prefs.setBaseUrl("  ")
            prefs.setApiKey("")
        }
        assertEquals(DemoPreferences.DEFAULT_BASE to DemoPreferences.DEFAULT_API_KEY, stored().baseUrl to stored().apiKey)
    }
}
