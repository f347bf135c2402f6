/*
 * Tests for the screen that blocks services for one child, run against the server through the real
 * app. Each test seeds the child's blocked list and, when one is given, its schedule on the
 * server, opens the screen from parent home and reads back what the server holds afterwards. They
 * cover the catalog and Blocked tabs, search, block and unblock writes, a failed write and the
 * weekly pause schedule in clock times and server milliseconds.
 */
package com.alsafen.parental

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.alsafen.parental.data.BlockedServicesScheduleDto
import com.alsafen.parental.data.ChildBlockedScheduleWriteMode
import com.alsafen.parental.data.DayRangeDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BlockingTest : AppTest() {
    /**
     * Lazy so the parent is made on first use inside a test, after the server is up; the child is
     * then made under it.
     */
    private val parent by lazy { newParent("Bea") }
    private val child by lazy { newChild(parent, "Kim") }

    /**
     * The child's blocked state as the server holds it, read past the UI.
     */
    private fun blocked() = server { getChildBlockedServices(url, KEY, parent, child.id) }

    private fun open(ids: List<String>, schedule: BlockedServicesScheduleDto? = null) {
        // Omit leaves any schedule on the server untouched; Set writes the given one.
        val mode = if (schedule == null) ChildBlockedScheduleWriteMode.Omit else ChildBlockedScheduleWriteMode.Set
        server { patchChildBlockedServices(url, KEY, parent, child.id, ids, mode, schedule) }
        openHome(parent, "Bea")
        click("Kim")
        click("Blocked apps")
        waitFor("Blocked apps & sites")
    }

    /**
     * Waits for the search field, then replaces its whole text rather than appending.
     */
    private fun search(text: String) {
        waitFor("Search")
        compose.onNodeWithText("Search").performTextReplacement(text)
    }

    @Test
    fun loadsTheChildTheCatalogAndItsBlockedList() {
        // YouTube is already blocked, so the catalog tab must leave it out while other services
        // such as Instagram show.
        open(listOf("youtube"))
        waitFor("Kim")
        waitFor("Instagram")
        compose.onNodeWithText("YouTube").assertDoesNotExist()
        click("Blocked")
        waitFor("YouTube")
    }

    @Test
    fun blockSendsTheWholeSetSorted() {
        open(listOf("youtube"))
        // "rob" narrows the catalog until Roblox is the one Block button left for click.
        search("rob")
        click("Block")
        // The expected list holds both ids in alphabetical order, so the write sends the whole set
        // and not only the new id.
        compose.waitUntil(15_000) { blocked().blockedServiceIds == listOf("roblox", "youtube") }
        click("Blocked")
        waitFor("Roblox")
    }

    @Test
    fun blockedTabNamesServicesOrRawIdsAndUnblocks() {
        // "zz-custom" is not in the catalog, so the Blocked tab must show the raw id where it has
        // no name.
        open(listOf("zz-custom", "youtube"))
        click("Blocked")
        waitFor("zz-custom")
        waitFor("YouTube")
        // The first Unblock belongs to YouTube, as the expected remaining list of only "zz-custom"
        // shows.
        compose.onAllNodesWithText("Unblock")[0].performClick()
        compose.waitUntil(15_000) { blocked().blockedServiceIds == listOf("zz-custom") }
    }

    @Test
    fun searchNarrowsByNameOrIdIgnoringCase() {
        open(listOf("zz-custom"))
        // Upper-case "TUBE" must still find YouTube, so matching ignores case; TikTok has no match
        // and must be gone.
        search("TUBE")
        waitFor("YouTube")
        compose.onNodeWithText("TikTok").assertDoesNotExist()
        click("Blocked")
        waitFor("No blocked services match your search.")
        // "CUSTOM" matches only the raw id, so the search also looks at ids, not just names.
        search("CUSTOM")
        waitFor("zz-custom")
    }

    @Test
    fun failedWriteShowsTheErrorAndReloads() {
        open(emptyList())
        search("rob")
        // The child is deleted behind the app's back, so the next write is refused with "Child not
        // found".
        server { deleteChild(url, KEY, parent, child.id) }
        click("Block")
        waitFor("Child not found")
        // The reload puts the first load error in the banner under the tabs; the catalog still loads.
        compose.waitUntil(15_000) {
            // The first wait accepts the text anywhere; this bound then requires a copy near the
            // top of the screen, where the banner sits.
            compose.onAllNodesWithText("Child not found").fetchSemanticsNodes().any { it.boundsInRoot.top < 200f }
        }
        waitFor("Roblox")
    }

    @Test
    fun scheduleSavesEnabledDaysRefusesReversedOnesAndClears() {
        open(emptyList())
        click("Schedule")
        // The second toggleable turns Monday on, as the assertion on mon shows.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onAllNodesWithText("End h")[1].performTextReplacement("22")
        compose.onAllNodesWithText("End m")[1].performTextReplacement("75")
        click("Save schedule")
        compose.waitUntil(15_000) { blocked().blockedServicesSchedule != null }
        // 64_800_000 ms is 18:00, the start the screen offers when only the end is edited;
        // 82_740_000 ms is 22:59, so the entered 75 minutes are held to 59.
        assertEquals(BlockedServicesScheduleDto("Local", mon = DayRangeDto(64_800_000.0, 82_740_000.0)), blocked().blockedServicesSchedule)
        waitGone("Saving…")

        // A start of 23:00 with an end of 22:59 is reversed, so the save must be refused and the
        // server must keep 18:00.
        compose.onAllNodesWithText("Start h")[1].performTextReplacement("23")
        click("Save schedule")
        waitFor("Mon: end time must be after start time")
        assertEquals(64_800_000.0, blocked().blockedServicesSchedule!!.mon!!.start, 0.0)

        click("Clear schedule")
        compose.waitUntil(15_000) { blocked().blockedServicesSchedule == null }
    }

    @Test
    fun scheduleRoundTripsServerMillisecondsAsClockTimes() {
        // 27_000_000 and 30_600_000 ms are 07:30 and 08:30, the range the Schedule tab must show.
        val tue = DayRangeDto(27_000_000.0, 30_600_000.0)
        open(emptyList(), BlockedServicesScheduleDto("Europe/Paris", tue = tue))
        click("Schedule")
        waitFor("07:30 – 08:30")
        // A blank time zone is saved as "Local", as the wait below shows.
        compose.onNodeWithText("Time zone").performTextReplacement(" ")
        click("Save schedule")
        compose.waitUntil(15_000) { blocked().blockedServicesSchedule?.timeZone == "Local" }
        // Tuesday comes back as the same milliseconds, and days that were not set stay null.
        assertEquals(tue, blocked().blockedServicesSchedule!!.tue)
        assertNull(blocked().blockedServicesSchedule!!.mon)
    }
}
