/*
 * Base for the Robolectric UI tests: each test gets a ParentalApiServer on a local port with a
 * fixed key, a compose rule and a ParentalApi to read and write the server directly. launch stores
 * the server's URL and key, then builds MainActivity and shows its content inside the rule; start
 * rebuilds the activity over the same store. The helpers wait up to 15 seconds for text or an
 * enabled node, so tests can act while the app loads asynchronously. newParent and newChild create
 * data on the server before the app is opened.
 */
package com.alsafen.parental

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.alsafen.parental.data.ChildDto
import com.alsafen.parental.data.CreateChildRequest
import com.alsafen.parental.data.DemoPreferences
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi
import com.alsafen.parental.data.SavedParent
import com.alsafen.parental.data.generateWireGuardKeyPair
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import parentalapi.ParentalApiServer

/** The app as MainActivity sets it up, pointed at a fresh API stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Compose host that the activity's content is placed in; the tests never use the activity's
     * own window.
     */
    @get:Rule
    val compose = createComposeRule()
    /**
     * Started as the object is built and JUnit builds one object per test method, so each test
     * gets an empty server; stopServer ends it after the test.
     */
    val server = ParentalApiServer(KEY).start()
    val url = "http://127.0.0.1:${server.port}"
    /**
     * Client the tests use to set up and check server state, apart from the one the app uses.
     */
    val api = ParentalApi()
    lateinit var activity: MainActivity
    lateinit var prefs: DemoPreferences

    @After
    fun stopServer() = server.stop()

    /**
     * Content of the activity currently shown; start swaps it to show a new activity.
     */
    private val shown = mutableStateOf<(@Composable () -> Unit)?>(null)

    /** Starts the app with the server's URL and key stored; [before] stores more first. */
    fun launch(onboarded: Boolean = true, before: suspend DemoPreferences.() -> Unit = {}) {
        // Defaults are written before [before] runs, so a block such as setApiKey("wrong-key")
        // overrides them.
        prefs = DemoPreferences(RuntimeEnvironment.getApplication())
        runBlocking {
            prefs.setBaseUrl(url)
            prefs.setApiKey(KEY)
            prefs.setOnboardingDone(onboarded)
            prefs.before()
        }
        // Keying on the shown lambda drops all remembered UI state when start swaps in a new
        // activity, as a real restart would.
        compose.setContent { key(shown.value) { shown.value?.invoke() } }
        start()
    }

    /** Starts MainActivity (again) over what is stored and shows its content. */
    fun start() {
        // setup() drives the activity through create, start and resume; its content is read after
        // that, so it reflects what is stored.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shown.value = activity.content
    }

    /**
     * Reads one snapshot of what is stored now; tests poll it inside waitUntil while writes are
     * still in flight.
     */
    fun stored(): DemoSettings = runBlocking { prefs.settings.first() }

    /**
     * Unwraps the Result so that a failed setup call throws and fails the test at that line.
     */
    fun <T> server(call: suspend ParentalApi.() -> Result<T>): T = runBlocking { api.call().getOrThrow() }

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitGone(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Clicks the one node with [text] once it is enabled. */
    fun click(text: String) {
        // Waits for an enabled match first, because buttons stay disabled while a request runs.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // onNode requires exactly one match, so two enabled nodes with this text make the click
        // fail.
        compose.onNode(hasText(text) and isEnabled()).performClick()
    }

    fun newParent(name: String): String = server { createParent(url, KEY, name) }.id

    /**
     * Only the public half of a fresh key pair is sent, as a registering child would send it.
     */
    fun newChild(parentId: String, name: String): ChildDto =
        server { createChild(url, KEY, parentId, CreateChildRequest(name, generateWireGuardKeyPair().second, parentId)) }

    /** Launches the app and signs in to a saved parent profile, which opens parent home. */
    fun openHome(parentId: String, name: String) {
        // Seeds the stored recent-parents list from an empty JSON list plus this parent, so the
        // parent screen lists it by name.
        launch { rememberParentFromStore("[]", SavedParent(parentId, name)) }
        click("Parent")
        click(name)
        // "Account" appearing is the sign that parent home has opened.
        waitFor("Account")
    }

    companion object {
        /**
         * Key the server is started with and the app is given; tests store "wrong-key" to get
         * refusals.
         */
        const val KEY = "test-key"
    }
}
