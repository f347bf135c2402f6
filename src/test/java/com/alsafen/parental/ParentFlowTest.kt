/*
 * Tests of the parent's path through the app against the local ParentalApiServer: onboarding and
 * role choice, creating or picking a parent profile, the children list on parent home, claiming a
 * child by pairing code, and the account sheet. They check both what the screens show and what
 * ends up stored or on the server, and several switch the stored API key to a wrong one mid-test
 * to see refusals reported and then recover.
 */
package com.alsafen.parental

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.alsafen.parental.data.SavedParent
import com.alsafen.parental.data.generateWireGuardKeyPair
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ParentFlowTest : AppTest() {
    /**
     * Decodes the stored recent-profiles JSON to compare it with SavedParent values.
     */
    private fun recent() = Json.decodeFromString<List<SavedParent>>(stored().recentParentsJson)

    @Test
    fun welcomeContinueIsStoredAndSettingsOpensFromWelcomeAndRoles() {
        launch(onboarded = false)
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("Server URL")
        compose.onNodeWithContentDescription("Back").performClick()
        click("Continue")
        waitFor("Who uses this phone?")
        assertTrue(stored().onboardingDone)
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("Server URL")

        // A restart over the same store must skip the welcome screen, because onboarding was
        // stored as done.
        start()
        waitFor("Who uses this phone?")
        waitGone("Continue")
    }

    @Test
    fun roleIsStoredAndOpensItsScreen() {
        launch()
        click("Parent")
        waitFor("Create new parent profile")
        // The role is stored in the background, so it is polled rather than read once.
        compose.waitUntil(15_000) { stored().lastRole == "parent" }
        compose.onNodeWithContentDescription("Back").performClick()
        click("Child")
        waitFor("Child device")
        compose.waitUntil(15_000) { stored().lastRole == "child" }
    }

    @Test
    fun createProfileSendsTheNameAndOpensHome() {
        // The wrong key makes the first real create fail at the server.
        launch { setApiKey("wrong-key") }
        click("Parent")
        click("Create new parent profile")
        click("Create")
        // An empty name is refused by the screen before any request.
        waitFor("Enter a name")
        compose.onNodeWithText("Full name").performTextReplacement("Ann")
        click("Create")
        waitFor("Invalid API key")
        // The refused create leaves no parent on the server.
        assertTrue(server { listParents(url, KEY) }.isEmpty())

        // The screen is not restarted, so the next click must pick up the key just stored.
        runBlocking { prefs.setApiKey(KEY) }
        click("Create")
        waitFor("Account")
        val ann = server { listParents(url, KEY) }.single()
        assertEquals("Ann", ann.name)
        // The new profile becomes the current one and the only entry of the recent list.
        assertEquals(ann.id to "Ann", stored().parentId to stored().parentName)
        assertEquals(listOf(SavedParent(ann.id, "Ann")), recent())
    }

    @Test
    fun savedProfileBecomesCurrent() {
        val id = newParent("Bea")
        openHome(id, "Bea")
        assertEquals(id to "Bea", stored().parentId to stored().parentName)
        waitFor("Bea")
    }

    @Test
    fun homeListsThisParentsChildrenAndRefreshReloads() {
        val id = newParent("Bea")
        newChild(id, "Kim")
        // A child of another parent must not be listed for Bea.
        newChild(newParent("Other"), "Lou")
        openHome(id, "Bea")
        waitFor("Kim")
        compose.onNodeWithText("Lou").assertDoesNotExist()
        // Made after home loaded, so Max shows only after Refresh reloads.
        newChild(id, "Max")
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Max")
    }

    @Test
    fun addChildClaimsItByCode() {
        val id = newParent("Bea")
        val code = server { registerChildForPairing(url, "Sam", generateWireGuardKeyPair().second) }.pairingCode
        openHome(id, "Bea")
        compose.onNodeWithContentDescription("Add child").performClick()
        val field = compose.onNodeWithText("Pairing code")
        // "12a" is not 4 digits, so Link must be refused with the digit hint.
        field.performTextReplacement("12a")
        click("Link")
        waitFor("Enter the 4-digit code")
        field.performTextReplacement("9-x9")
        // Non-digits are dropped as they are typed, leaving "99" from "9-x9".
        field.assert(hasText("99"))
        // A code that differs from the real one, whatever it is, so the server must refuse it.
        field.performTextReplacement(if (code == "0000") "1111" else "0000")
        click("Link")
        waitFor("Invalid or expired pairing code")
        field.performTextReplacement(code)
        click("Link")
        waitFor("Sam")
        // After a successful link the add dialog closes and the child appears on home.
        waitGone("Add child")
        assertEquals("Sam", server { listChildren(url, KEY, id) }.single().name)
    }

    @Test
    fun childCardShowsDetailsAndOpensBlocking() {
        val id = newParent("Bea")
        val kim = newChild(id, "Kim")
        openHome(id, "Bea")
        click("Kim")
        // The card shows the child's tunnel IP and id as the server assigned them.
        waitFor("Tunnel IP: ${kim.assignedIp}")
        waitFor("ID: ${kim.id}")
        click("Blocked apps")
        waitFor("Blocked apps & sites")
    }

    @Test
    fun deleteDeviceDeletesOnTheServerAndReloads() {
        val id = newParent("Bea")
        newChild(id, "Kim")
        openHome(id, "Bea")
        click("Kim")
        click("Delete device")
        click("Remove")
        // The device is removed on the server and the list reloads without Kim.
        waitFor("Removed")
        waitGone("Kim")
        assertTrue(server { listChildren(url, KEY, id) }.isEmpty())
    }

    @Test
    fun accountSheetChangesAndDeletesTheProfile() {
        val id = newParent("Bea")
        openHome(id, "Bea")
        compose.onNodeWithContentDescription("Account details").performClick()
        click("Change profile")
        waitFor("Create new parent profile")
        click("Bea")
        waitFor("Account")

        // The wrong key makes the delete fail, and the confirm dialog must stay open showing the
        // error.
        runBlocking { prefs.setApiKey("wrong-key") }
        compose.onNodeWithContentDescription("Account details").performClick()
        click("Delete current profile")
        click("Delete")
        waitFor("Invalid API key")
        waitFor("Delete profile")

        runBlocking { prefs.setApiKey(KEY) }
        click("Delete")
        // Deleting clears the current parent id, empties the recent list and returns to profile
        // choice.
        waitFor("Create new parent profile")
        assertTrue(server { listParents(url, KEY) }.isEmpty())
        assertEquals("", stored().parentId)
        assertEquals(emptyList<SavedParent>(), recent())
    }
}
