/*
 * Tests for the child side of the app: registering the phone, showing and renewing the pairing
 * code, turning the VPN tunnel on and off, clearing the device, plus the wg-quick text that is
 * built from the server's config. They run against the local ParentalApiServer, read the child's
 * stored state through stored(), and read the tunnel's state from the WireGuardSession held by the
 * application object.
 */
package com.alsafen.parental

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.alsafen.parental.data.WireGuardConfigResponse
import com.alsafen.parental.data.buildWgQuickString
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChildDeviceTest : AppTest() {
    /**
     * The application's one session, so isUp reflects what the tunnel switch did.
     */
    private val session get() = (activity.application as MyApplication).wireGuardSession
    /**
     * The tunnel switch is expected to be the only toggleable on the child screen.
     */
    private val tunnelSwitch get() = compose.onNode(isToggleable())

    private fun register(name: String) {
        click("Register this phone")
        compose.onNodeWithText("Child's name").performTextReplacement(name)
        click("Register")
        // The name field disappearing is taken as the sign that registration finished.
        waitGone("Child's name")
    }

    private fun registered() {
        launch()
        click("Child")
        register("Sam")
    }

    // What the stand-in holds for a child, as JSON text.
    private fun serverChild(id: String) = OkHttpClient().newCall(
        Request.Builder().url("$url/api/v1/children/$id").header("X-Api-Key", KEY).build(),
    ).execute().use { it.body.string() }

    @Test
    fun registerMakesAKeyPairOnceSendsOnlyItsPublicKeyAndStoresThePairing() {
        launch()
        click("Child")
        click("Register this phone")
        // An empty name must be refused before any key pair is stored, so the public key is still
        // "".
        click("Register")
        waitFor("Enter a name")
        assertEquals("", stored().childPublicKeyB64)
        compose.onNodeWithText("Child's name").performTextReplacement("Sam")
        click("Register")
        waitGone("Child's name")
        val first = stored()
        // Both keys decode to 32 raw bytes, the size of a Curve25519 key.
        assertEquals(listOf(32, 32), listOf(first.childPrivateKeyB64, first.childPublicKeyB64).map { Base64.getDecoder().decode(it).size })
        listOf(first.childId, first.childAccessToken, first.pairingCodeDisplay, first.pairingExpiresAt).forEach { assertTrue(it.isNotBlank()) }
        val onServer = serverChild(first.childId)
        assertTrue(onServer.contains("\"public_key\":\"${first.childPublicKeyB64}\""))
        // The server record holds the public key, and the private key appears nowhere in it.
        assertFalse(onServer.contains(first.childPrivateKeyB64))

        register("Sam")
        // Registering again makes a new child id but must reuse the stored key pair.
        compose.waitUntil(15_000) { stored().childId != first.childId }
        assertEquals(first.childPrivateKeyB64 to first.childPublicKeyB64, stored().childPrivateKeyB64 to stored().childPublicKeyB64)
    }

    @Test
    fun pairingCodeShowsAndAParentClaimsWithIt() {
        registered()
        click("Show pairing code")
        val code = stored().pairingCodeDisplay
        waitFor(code)
        waitFor("Expires ${stored().pairingExpiresAt}")
        // The code on screen is the stored one, and a new parent can claim the child with it.
        assertEquals("Sam", server { claimChildByCode(url, KEY, newParent("Bea"), code) }.name)
    }

    @Test
    fun newCodeComesWithTheChildsToken() {
        registered()
        click("Show pairing code")
        val old = stored().pairingCodeDisplay
        // The new code replaces the stored one, and the screen then shows the new code.
        click("New code")
        compose.waitUntil(15_000) { stored().pairingCodeDisplay != old }
        waitFor(stored().pairingCodeDisplay)
    }

    @Test
    fun connectBringsTheTunnelUpFromTheServersConfigAndDisconnectBringsItDown() {
        registered()
        tunnelSwitch.performClick()
        // The switch fetches the config from the server and brings the tunnel up; the tunnel
        // address line appears once that has worked.
        waitFor("Tunnel is up")
        assertTrue(session.isUp)
        waitFor("Tunnel address: ", substring = true)
        tunnelSwitch.performClick()
        waitFor("Disconnected")
        assertFalse(session.isUp)
    }

    @Test
    fun clearDeviceTakesTheTunnelDownAndWipesThePairing() {
        registered()
        tunnelSwitch.performClick()
        waitFor("Tunnel is up")
        // Clearing while the tunnel is up must also bring it down.
        click("Clear device")
        waitFor("Device cleared on this phone")
        assertFalse(session.isUp)
        with(stored()) {
            // Child id, token, pairing code, expiry and both keys are all emptied.
            assertEquals(listOf("", "", "", "", "", ""), listOf(childId, childAccessToken, pairingCodeDisplay, pairingExpiresAt, childPrivateKeyB64, childPublicKeyB64))
        }
    }

    @Test
    fun aRefusedConfigLeavesTheSwitchOffWithTheMessage() {
        registered()
        // A token that is not the child's makes the server refuse the config; its message must
        // show and the switch must stay off.
        runBlocking { prefs.setChildAccessToken("not-the-token") }
        tunnelSwitch.performClick()
        waitFor("Token does not belong to this child")
        tunnelSwitch.assertIsOff()
        assertFalse(session.isUp)
    }

    @Test
    fun wgQuickLeavesOutAnEmptyDnsListAndDefaultsAllowedIps() {
        val text = buildWgQuickString("K", WireGuardConfigResponse("c", "S", "h:51820", "10.8.0.2/32"))
        assertEquals(
            "[Interface]\nPrivateKey = K\nAddress = 10.8.0.2/32\n\n[Peer]\nPublicKey = S\nEndpoint = h:51820\nAllowedIPs = 0.0.0.0/0\nPersistentKeepalive = 25\n",
            text,
        )
        val withDns = WireGuardConfigResponse("c", "S", "h:51820", "10.8.0.2/32", dns = listOf("1.1.1.1", "9.9.9.9"))
        // DNS servers are joined with ", " on one line.
        assertTrue(buildWgQuickString("K", withDns).contains("\nDNS = 1.1.1.1, 9.9.9.9\n"))
    }
}
