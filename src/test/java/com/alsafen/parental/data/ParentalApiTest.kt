/*
 * Runs ParentalApi against a MockWebServer. Each test queues canned responses and calls the API
 * with the server's base URL. It then inspects the returned Result, or the requests the server
 * recorded in the order they arrived. Failures come back inside Result values, so they are read
 * with exceptionOrNull rather than caught.
 */
package com.alsafen.parental.data

import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentalApiTest {
    /**
     * The server starts during construction so that base already holds its host and port. Each
     * test instance gets a fresh server, which stop closes.
     */
    private val web = MockWebServer().apply { start() }
    private val base = web.url("/").toString()
    private val api = ParentalApi()

    @After
    fun stop() = web.close()

    /**
     * Queued responses are handed out one per request, in the order they were queued.
     */
    private fun answer(code: Int, body: String = "") = web.enqueue(MockResponse(code, Headers.headersOf(), body))

    /**
     * Queues one failing response and returns the ApiException that listParents puts in its
     * Result. The cast throws if the failure has any other type.
     */
    private fun failure(code: Int, body: String): ApiException {
        answer(code, body)
        return runBlocking { api.listParents(base, "k") }.exceptionOrNull() as ApiException
    }

    @Test
    fun errorTextIsTheMessageThenTheErrorThenTheBodyThenTheStatus() {
        // Precedence traced: a non-blank message wins, and a blank message falls back to error. A
        // non-JSON body is used as it is. An empty body gives "HTTP " plus the status, and the
        // status is also kept as code.
        assertEquals("m", failure(400, """{"error":"e","message":"m"}""").message)
        assertEquals("e", failure(401, """{"error":"e","message":" "}""").message)
        assertEquals("plain text", failure(500, "plain text").message)
        val empty = failure(503, "")
        assertEquals("HTTP 503" to 503, empty.message to empty.code)
    }

    @Test
    fun aServerUrlWithoutSchemeIsAFailure() {
        // Without its scheme the base URL cannot be parsed, and the failure comes back as an
        // IllegalArgumentException inside the Result.
        val result = runBlocking { api.listParents(base.removePrefix("http://"), "k") }
        assertTrue(result.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun noContentIsUnitAndABlankKeySendsNoHeader() {
        answer(204)
        // A 204 with no body still yields Unit, and a key of one space is not sent as a header.
        assertEquals(Unit, runBlocking { api.deleteParent(base, " ", "p1") }.getOrThrow())
        assertNull(web.takeRequest().headers["X-Api-Key"])
    }

    @Test
    fun patchOmitsClearsOrSetsTheSchedule() {
        // Three requests are made. The default mode leaves the schedule key out, and Clear sends
        // it as null. Set sends an object with the Local time zone even though the id list is
        // empty.
        repeat(3) { answer(200, "{}") }
        runBlocking {
            api.patchChildBlockedServices(base, "k", "p", "c", listOf("a"))
            api.patchChildBlockedServices(base, "k", "p", "c", listOf("a"), ChildBlockedScheduleWriteMode.Clear)
            api.patchChildBlockedServices(base, "k", "p", "c", emptyList(), ChildBlockedScheduleWriteMode.Set)
        }
        assertEquals("""{"blocked_service_ids":["a"]}""", web.takeRequest().body!!.utf8())
        assertEquals("""{"blocked_service_ids":["a"],"blocked_services_schedule":null}""", web.takeRequest().body!!.utf8())
        assertEquals("""{"blocked_service_ids":[],"blocked_services_schedule":{"time_zone":"Local"}}""", web.takeRequest().body!!.utf8())
    }

    @Test
    fun childConfigWithABearerTokenSendsNoApiKeyOrParent() {
        // The same config body answers both calls.
        repeat(2) { answer(200, """{"child_id":"c","server_public_key":"s","endpoint":"h:1","client_address":"10.0.0.2/32"}""") }
        runBlocking {
            api.childConfig(base, "k", "p", "tok", "c")
            api.childConfig(base, "k", "p", " ", "c")
        }
        // A non-blank token sends only Authorization. A blank token falls back to the API key and
        // parent headers.
        val bearer = web.takeRequest().headers
        assertEquals(listOf("Bearer tok", null, null), listOf(bearer["Authorization"], bearer["X-Api-Key"], bearer["X-Parent-Id"]))
        val keyed = web.takeRequest().headers
        assertEquals(listOf(null, "k", "p"), listOf(keyed["Authorization"], keyed["X-Api-Key"], keyed["X-Parent-Id"]))
    }
}
