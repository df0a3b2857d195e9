/*
 * Starts LanServerService through Robolectric with the preview flag the settings screen would
 * pass, then calls it with OkHttp on the loopback port it publishes. A PIN posted to the auth
 * endpoint returns a cookie, and every later request carries it. Helpers build JSON and multipart
 * bodies and wrap each reply's status, bytes and Set-Cookie header. The tests cover preview mode
 * (refused writes, PIN lockout, notification text), the full note lifecycle with its event stream,
 * and PDFs sent over the LAN and then used in the app's Quick Sign and template flows. Tear-down
 * stops the service, signs out if needed and clears the subscription preferences.
 */
package app.milavia.server

import android.content.Intent
import android.app.Notification
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import app.milavia.MainActivity
import app.milavia.TestEnv
import app.milavia.data.db.AppDatabase
import app.milavia.data.Features
import app.milavia.data.LicenseManager
import app.milavia.data.Preferences
import app.milavia.data.remote.EntitlementsManager
import app.milavia.data.remote.SupabaseManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The LAN server as the settings switch starts it, called over HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class LanServerTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The 10-second read timeout bounds the blocking line reads on the event stream as well as
     * ordinary replies.
     */
    private val http = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
    /**
     * Set by startServer; stays null if a test fails before that, which tearDown allows for.
     */
    private var service: ServiceController<LanServerService>? = null
    /**
     * Empty until startServer reads the port the service bound, so paths must not be sent before
     * then.
     */
    private var base = ""
    /**
     * Sent with every request; empty until a PIN is accepted, then only the name=value part of the
     * cookie.
     */
    private var cookie = ""

    private class Reply(val code: Int, val bytes: ByteArray, val setCookie: String?) {
        /**
         * Parsed again on each access; throws if the body is not a JSON object.
         */
        val json: JsonObject get() = Json.parseToJsonElement(String(bytes)).jsonObject
    }

    /** Preview mode unless the licence grants the local server, as the settings screen decides. */
    private fun startServer() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), LanServerService::class.java)
            .setAction(LanServerService.ACTION_START)
            .putExtra(LanServerService.EXTRA_PREVIEW_MODE, !LicenseManager.hasAccessTo(Features.LOCAL_SERVER))
        // create and then startCommand deliver the intent the way a started service receives it,
        // with flags 0 and start id 1.
        service = Robolectric.buildService(LanServerService::class.java, intent).create().startCommand(0, 1)
        base = "http://127.0.0.1:${LanServerService.currentPort.value}"
    }

    private fun send(method: String, path: String, body: RequestBody? = null): Reply {
        // OkHttp refuses POST and PATCH without a body, so an empty one is supplied when the
        // caller gives none; GET and DELETE go without one.
        val needsBody = method == "POST" || method == "PATCH"
        val request = Request.Builder().url(base + path).header("Cookie", cookie)
            .method(method, body ?: if (needsBody) ByteArray(0).toRequestBody() else null).build()
        // use closes the response once the whole body has been read into memory.
        http.newCall(request).execute().use { return Reply(it.code, it.body.bytes(), it.header("Set-Cookie")) }
    }

    /**
     * Builds a JSON object of string values only; for example, json("title" to "Renamed") gives
     * {"title":"Renamed"}.
     */
    private fun json(vararg pairs: Pair<String, String>) =
        JsonObject(pairs.associate { (k, v) -> k to kotlinx.serialization.json.JsonPrimitive(v) }).toString()
            .toRequestBody("application/json".toMediaType())

    private fun pin(pin: String) = send("POST", "/api/auth/pin", json("pin" to pin))

    /**
     * Throws if the reply is not JSON or has no notes array.
     */
    private fun notesIn(path: String) = send("GET", path).json["notes"]!!.jsonArray.map { it.jsonObject }

    /** A paid user signed in, the server in full mode, and its PIN given. */
    private fun startFullServer() {
        // A random address, so each test gets a new user on which addPaidPlan acts.
        val email = "lan-${UUID.randomUUID()}@example.test"
        TestEnv.addPaidPlan(TestEnv.backend.addUser(email, "secret-pw"))
        runBlocking {
            SupabaseManager.client.auth.signInWith(Email) { this.email = email; password = "secret-pw" }
            EntitlementsManager.refresh()
        }
        startServer()
        // The paid plan and refresh must have made the licence grant the local server before
        // startServer read it.
        assertFalse(LanServerService.isPreviewMode.value)
        // Keeps only the text before the first ';', dropping cookie attributes such as Path.
        cookie = pin(LanServerService.currentPin.value!!).setCookie!!.substringBefore(';')
    }

    /** Sends a PDF as the LAN page's file input does; returns the id the server gives it. */
    private fun uploadPdf(path: String) = send("POST", path, MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", "sent.pdf", TestEnv.MINIMAL_PDF.toByteArray().toRequestBody("application/pdf".toMediaType()))
        .build()).json["id"]!!.jsonPrimitive.content

    /**
     * Waits up to ten seconds for at least one node to match.
     */
    private fun waitForNode(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @After
    fun tearDown() {
        // Stops the service whether or not the test got past startServer.
        service?.destroy()
        // Signs out only when a session exists: the preview test never signs in, and the template
        // test has already signed out.
        if (SupabaseManager.client.auth.currentSessionOrNull() != null) runBlocking { SupabaseManager.client.auth.signOut() }
        Preferences.subscriptionPeriodEnd = null
        Preferences.subscriptionStatus = null
    }

    @Test
    fun previewModePinLimitPageAndRefusedWrites() {
        startServer()
        // No one is signed in here, so the licence check gave the preview flag to the service.
        assertTrue(LanServerService.isPreviewMode.value)
        val shadow = shadowOf(service!!.get())
        assertEquals(LanServerService.NOTIFICATION_ID, shadow.lastForegroundNotificationId)
        // The foreground notification's text must end with the port and the PIN the service
        // published.
        val text = shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)!!
        assertTrue(text.endsWith(":${LanServerService.currentPort.value} — PIN: ${LanServerService.currentPin.value}"))
        // Without a cookie, the root page is still served and refers to the PIN endpoint, while
        // the notes API answers 401.
        assertTrue(String(send("GET", "/").bytes).contains("/api/auth/pin"))
        assertEquals(401, send("GET", "/api/notes").code)

        val right = pin(LanServerService.currentPin.value!!)
        assertEquals("true", right.json["valid"]!!.jsonPrimitive.content)
        cookie = right.setCookie!!.substringBefore(';')
        // The cookie carries the PIN itself, under the name milavia-pin.
        assertEquals("milavia-pin=${LanServerService.currentPin.value}", cookie)
        assertEquals(200, send("GET", "/api/notes").code)

        val id = UUID.randomUUID().toString()
        // Every write route is tried with an empty body and a random id. Each must answer 403 with
        // error preview_mode, even though no note or template has that id.
        for ((method, path) in listOf(
            "POST" to "/api/notes", "PATCH" to "/api/notes/$id", "POST" to "/api/notes/$id/move",
            "POST" to "/api/notes/$id/trash", "POST" to "/api/notes/$id/restore", "DELETE" to "/api/notes/$id",
            "DELETE" to "/api/notes/trash", "POST" to "/api/templates", "DELETE" to "/api/templates/$id",
            "POST" to "/api/quicksign", "DELETE" to "/api/quicksign/$id",
        )) {
            val reply = send(method, path)
            assertEquals("$method $path", 403, reply.code)
            assertEquals("preview_mode", reply.json["error"]!!.jsonPrimitive.content)
        }

        // The lockout check runs without the cookie, as a fresh client would.
        cookie = ""
        // Any PIN other than the current one: if the current PIN equals the first candidate, the
        // second is used.
        val wrong = if (LanServerService.currentPin.value == "123456") "654321" else "123456"
        // Five wrong tries report 4, 3, 2, 1 and 0 attempts remaining, in that order.
        for (left in 4 downTo 0) {
            val reply = pin(wrong).json
            assertEquals("false", reply["valid"]!!.jsonPrimitive.content)
            assertEquals(left, reply["remaining_attempts"]!!.jsonPrimitive.content.toInt())
        }
        // Locked out: even the right PIN is refused now.
        assertEquals(429, pin(LanServerService.currentPin.value!!).code)
    }

    @Test
    fun fullModeNoteLifecycle() {
        startFullServer()

        // The event stream gets its own call, outside send, because its body is read line by line
        // while other requests go on.
        val events = http.newCall(Request.Builder().url("$base/api/events").header("Cookie", cookie).build()).execute()
        assertEquals(": connected", events.body.source().readUtf8LineStrict())
        // The stream starts listening for changes just after it sends that line.
        Thread.sleep(1_000)

        val pdf = "%PDF-1.4\n% test note\n%%EOF\n".toByteArray()
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("title", "Scan")
            .addFormDataPart("folderPath", "Work")
            .addFormDataPart("file", "scan.pdf", pdf.toRequestBody("application/pdf".toMediaType()))
            .build()
        // The multipart form carries title, folder and file; the reply gives the new note's id.
        val id = send("POST", "/api/notes", upload).json["id"]!!.jsonPrimitive.content
        // The line read here is discarded; the next one must be the data line.
        events.body.source().readUtf8LineStrict()
        // The upload must be announced on the stream as a change to notes.
        assertTrue(events.body.source().readUtf8LineStrict().startsWith("data: notes"))
        events.close()

        val listed = notesIn("/api/notes?folder=Work").single()
        assertEquals(id, listed["id"]!!.jsonPrimitive.content)
        assertEquals("Scan", listed["title"]!!.jsonPrimitive.content)
        // The stored PDF must come back byte for byte.
        assertArrayEquals(pdf, send("GET", "/api/files/pdf/$id").bytes)

        assertEquals(200, send("PATCH", "/api/notes/$id", json("title" to "Renamed")).code)
        assertEquals("Renamed", notesIn("/api/notes?folder=Work").single()["title"]!!.jsonPrimitive.content)

        assertEquals(200, send("POST", "/api/notes/$id/trash").code)
        // Trashing takes the note out of its folder listing and lists it under /api/notes/trash.
        assertTrue(notesIn("/api/notes?folder=Work").isEmpty())
        assertEquals(id, notesIn("/api/notes/trash").single()["id"]!!.jsonPrimitive.content)

        assertEquals(200, send("POST", "/api/notes/$id/restore").code)
        // Restore puts the note back in Work, its folder before trashing.
        assertEquals(id, notesIn("/api/notes?folder=Work").single()["id"]!!.jsonPrimitive.content)

        assertEquals(200, send("DELETE", "/api/notes/$id").code)
        assertTrue(notesIn("/api/notes?folder=Work").isEmpty())
        // After the delete, the PDF route answers 404 as well.
        assertEquals(404, send("GET", "/api/files/pdf/$id").code)
    }

    @Test
    fun quickSignDocumentSentOverLanIsSignedOnTheTablet() {
        startFullServer()
        val id = uploadPdf("/api/quicksign")
        // Opens the app's Quick Sign screen by tapping the node that has both the text and a click
        // action.
        compose.onNode(hasText("Quick Sign") and hasClickAction()).performClick()
        // The document sent over the LAN is listed on the tablet under its id.
        waitForNode(hasText(id))
        compose.onNodeWithText(id).performClick()
        // The Undo control shows that the signing view is open.
        waitForNode(hasContentDescription("Undo"))
        // A swipe over the root, from (60,200) to (220,300) in 300 ms, draws the signature.
        compose.onRoot().performTouchInput { swipe(Offset(60f, 200f), Offset(220f, 300f), 300) }
        // After the tap, the server is polled for up to 15 seconds until the document's status
        // reads signed.
        compose.onNodeWithContentDescription("Brieven").performClick()
        fun listed() = send("GET", "/api/quicksign").json["docs"]!!.jsonArray.single { it.jsonObject["id"]!!.jsonPrimitive.content == id }.jsonObject
        compose.waitUntil(15_000) { listed()["status"]!!.jsonPrimitive.content == "signed" }
        // signed_url is a path on this server and is fetched with the same cookie; the bytes must
        // start with the PDF header.
        val signed = send("GET", listed()["signed_url"]!!.jsonPrimitive.content).bytes
        assertEquals("%PDF-", String(signed, 0, 5))
    }

    @Test
    fun templateSentOverLanIsOfferedSignedOutAndStoredOnTheNote() {
        startFullServer()
        val id = uploadPdf("/api/templates")
        // The template's name comes from the uploaded file name: sent.pdf becomes sent.
        assertEquals("sent", send("GET", "/api/templates").json["templates"]!!.jsonArray.single().jsonObject["name"]!!.jsonPrimitive.content)
        // Signing out before opening the editor checks that the LAN template is still offered to a
        // signed-out user.
        runBlocking { SupabaseManager.client.auth.signOut() }
        compose.onAllNodes(hasText("New note") and hasClickAction())[0].performClick()
        waitForNode(hasText("🖼️"))
        compose.onNodeWithText("🖼️").performScrollTo().performClick()
        waitForNode(hasText("sent"))
        compose.onNodeWithText("sent").performClick()
        compose.onNodeWithText("Apply").performClick()
        val noteDao = AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).noteDao()
        // Passes once any note has a TEMPLATE background whose per-page JSON contains the
        // template's id.
        compose.waitUntil(5_000) {
            runBlocking { noteDao.getAll() }.any { it.bgType == "TEMPLATE" && it.pageBackgrounds.contains(id) }
        }
    }
}
