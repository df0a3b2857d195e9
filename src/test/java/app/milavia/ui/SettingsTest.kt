/*
 * Drives MainActivity under Robolectric through the Compose test rule and checks the settings,
 * account and Quick Sign screens. The tests cover licence activation and deactivation, sign-in and
 * sign-out, the LAN server and cloud sync switches, signing a pending document and exporting a
 * backup. Each test taps visible text and waits for the screen's answer with waitFor or waitUntil.
 * It then checks stored state in Preferences, LicenseManager, the Supabase client session, or the
 * rows and objects of TestEnv.backend. The @Before step gives the device an ANDROID_ID before each
 * test body runs, and the @After step ends any Supabase session so the next test starts signed
 * out.
 */
package app.milavia.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import app.milavia.MainActivity
import app.milavia.TestEnv
import app.milavia.data.Features
import app.milavia.data.LicenseManager
import app.milavia.data.Preferences
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.Note
import app.milavia.data.remote.SupabaseManager
import app.milavia.server.LanServerService
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import java.io.File
import java.time.Instant
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** A device has an ANDROID_ID (the licence calls send it); Robolectric's has none until it is set. */
    @Before
    fun setDeviceId() {
        Settings.Secure.putString(ApplicationProvider.getApplicationContext<Context>().contentResolver, Settings.Secure.ANDROID_ID, "settings-test-device")
    }

    /** supabase-kt keeps its session across test classes: none is left behind. */
    @After
    fun signOut() {
        if (SupabaseManager.client.auth.currentSessionOrNull() != null) io { SupabaseManager.client.auth.signOut() }
    }

    /**
     * Blocks the test thread on Dispatchers.IO until the suspend block ends and returns its value,
     * so Supabase and Room calls finish before the next UI step.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Polls the semantics tree for up to 10 000 ms until at least one node's text contains the
     * given text; waitUntil throws when the time runs out, which fails the test.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNode needs exactly one clickable node with this exact text, so a label that is missing or
     * shown twice makes the tap fail.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** Taps [text] on the settings page, which scrolls. */
    private fun tapSetting(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    private fun openSettings() {
        // Takes the first match, since more than one clickable node may carry Settings; the LAN
        // switch's label then marks the page as shown.
        compose.onAllNodes(hasText("Settings") and hasClickAction())[0].performClick()
        waitFor("Run LAN server")
    }

    /**
     * Scrolls the page to the switch before returning it, so a click on a switch below the fold
     * reaches it.
     */
    private fun switchOf(label: String): SemanticsNodeInteraction =
        compose.onNode(isToggleable() and hasText(label)).performScrollTo()

    /**
     * Signs in through the Supabase client without the UI and returns the user id, which the Quick
     * Sign row and object path below use as owner.
     */
    private fun signIn(email: String): String {
        val id = TestEnv.backend.addUser(email, "secret-pass")
        io { SupabaseManager.client.auth.signInWith(Email) { this.email = email; password = "secret-pass" } }
        return id
    }

    @Test
    fun licenceCodeIsRefusedAndNothingIsUnlocked() {
        // Reading TestEnv.license only evaluates its getter before the settings page opens; its
        // value is not used.
        TestEnv.license
        openSettings()
        tapSetting("Activate license")
        compose.onNode(hasSetTextAction()).performTextInput("ABCD1234EFGH")
        tap("Activate")
        waitFor("Invalid activation code.")
        // A refused code must leave the licence code and subscription end unset and the local
        // server feature locked.
        assertNull(Preferences.licenseCode)
        assertNull(Preferences.subscriptionPeriodEnd)
        assertFalse(LicenseManager.hasAccessTo(Features.LOCAL_SERVER))
    }

    @Test
    fun refusedDeactivationKeepsTheStoredLicence() {
        TestEnv.license
        Preferences.licenseCode = "ABCD-1234-EFGH"
        openSettings()
        tapSetting("Deactivate license")
        tap("Deactivate")
        // Waits until the Deactivate license? title is gone, that is until the dialog has closed,
        // before checking that the stored code survived.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Deactivate license?")).fetchSemanticsNodes().isEmpty() }
        assertEquals("ABCD-1234-EFGH", Preferences.licenseCode)
    }

    @Test
    fun signInShowsTheFreePlanAndSignOutReturns() {
        TestEnv.backend.addUser("reader@example.com", "secret-pass")
        compose.onAllNodes(hasContentDescription("Account") and hasClickAction())[0].performClick()
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextInput("reader@example.com")
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret-pass")
        tap("Sign in")
        waitFor("Plan: Free (free)")
        waitFor("reader@example.com")
        tap("Sign out")
        // Waits on the client's session first, then on the screen, so the sign-out has completed
        // before the absence of any Plan: text is checked.
        compose.waitUntil(10_000) { SupabaseManager.client.auth.currentSessionOrNull() == null }
        waitFor("Quick Sign")
        compose.onNode(hasText("Plan:", substring = true)).assertDoesNotExist()
    }

    @Test
    fun lanSwitchWithoutThePlanStartsThePreviewServerAndShowsItsPin() {
        openSettings()
        switchOf("Run LAN server").performClick()
        // nextStartedService takes the intent the switch started; without the plan it must ask for
        // preview mode.
        val start = shadowOf(compose.activity).nextStartedService
        assertEquals(LanServerService.ACTION_START, start.action)
        assertTrue(start.getBooleanExtra(LanServerService.EXTRA_PREVIEW_MODE, false))
        // Robolectric records started services; the service is run here as Android would run it.
        val service = Robolectric.buildService(LanServerService::class.java, start).create().startCommand(0, 1)
        try {
            waitFor("PIN: ${LanServerService.currentPin.value}")
            waitFor("(preview)")
            switchOf("Run LAN server").performClick()
            val stop = shadowOf(compose.activity).nextStartedService
            assertEquals(LanServerService.ACTION_STOP, stop.action)
            // Delivers the stop intent to the same service instance with start id 2, then waits
            // for isRunning to drop.
            service.withIntent(stop).startCommand(0, 2)
            compose.waitUntil(5_000) { !LanServerService.isRunning.value }
        } finally {
            service.destroy()
        }
    }

    @Test
    fun cloudSyncSwitchStaysOffWithoutThePlan() {
        openSettings()
        switchOf("Sync notes to the cloud").performClick().assertIsOff()
        assertFalse(Preferences.cloudSyncEnabled)
    }

    @Test
    fun pendingQuickSignDocumentIsSignedAndSaved() {
        val uid = signIn("signer@example.com")
        // nanoTime keeps the id unique, so the single lookup below finds exactly this row.
        val docId = "doc-" + System.nanoTime()
        TestEnv.backend.insertRow("quick_sign_documents", buildJsonObject {
            put("id", docId); put("user_id", uid); put("name", "Lease agreement"); put("status", "pending")
            put("expires_at", Instant.now().plusSeconds(86_400).toString())
        })
        // The storage path starts with the signer's id, then the document id; the signed file is
        // expected beside it as signed.pdf.
        TestEnv.backend.putObject("quicksign", "$uid/$docId/original.pdf", TestEnv.MINIMAL_PDF.toByteArray())
        tap("Quick Sign")
        waitFor("Lease agreement")
        tap("Lease agreement")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Undo")).fetchSemanticsNodes().isNotEmpty() }
        // Drags from (60, 200) to (220, 300) over 300 ms on the root, drawing one stroke before
        // the Brieven control is tapped.
        compose.onRoot().performTouchInput { swipe(Offset(60f, 200f), Offset(220f, 300f), 300) }
        compose.onNode(hasContentDescription("Brieven")).performClick()
        compose.waitUntil(15_000) {
            // single throws if the row is missing or present twice; the wait ends only when its
            // status reads signed.
            TestEnv.backend.rows("quick_sign_documents").single { it["id"]?.jsonPrimitive?.content == docId }
                .let { it["status"]?.jsonPrimitive?.content == "signed" }
        }
        val signed = TestEnv.backend.objectBytes("quicksign", "$uid/$docId/signed.pdf")!!
        assertEquals("%PDF-", String(signed, 0, 5))
    }

    @Test
    fun backupExportWritesItsFile() {
        io { AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).noteDao().insert(Note(title = "Backed up")) }
        openSettings()
        tapSetting("Export backup")
        // Export starts the system's create-document picker for a result; the test answers it in
        // place of a user.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val target = File(compose.activity.cacheDir, "chosen-backup.zip")
        // The user picks a file in the system's document picker.
        compose.runOnUiThread {
            // dispatchResult gives false when no launcher is registered for that request code; it
            // runs on the UI thread, where the registry's callbacks run.
            assertTrue(compose.activity.activityResultRegistry.dispatchResult(
                request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target))
            ))
        }
        // The toast comes through Dispatchers.Main, the main looper's queue.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.shownToastCount() == 1 }
        ZipFile(target).use { zip -> assertTrue(zip.getInputStream(zip.getEntry("notes.json")).reader().readText().contains("Backed up")) }
    }
}
