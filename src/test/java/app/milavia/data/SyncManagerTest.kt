/*
 * Checks cloud sync and entitlement refresh against the test backend, reached through the Supabase
 * client. Before each test a fresh user is created and signed in and the local tables are cleared;
 * after each test the session ends and the sync and subscription preferences are reset. The
 * round-trip test pushes a note with two strokes, wipes the local database and pulls the note
 * back. It then plants a newer remote version and checks that the local copy adopts it. The
 * entitlement test checks that refresh moves the cached tier and note limit from the free row to
 * the plus row once a paid plan exists.
 */
package app.milavia.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.milavia.TestEnv
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.Note
import app.milavia.data.db.Stroke
import app.milavia.data.db.StrokePoint
import app.milavia.data.db.StrokePointConverter
import app.milavia.editor.InMemoryStroke
import app.milavia.editor.PenStyle
import app.milavia.data.remote.EntitlementsManager
import app.milavia.data.remote.StrokeSyncSerializer
import app.milavia.data.remote.SupabaseManager
import app.milavia.data.remote.SyncManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = AppDatabase.getInstance(context)
    /**
     * Set in signIn before each test; remote stroke objects are stored under a path that starts
     * with it.
     */
    private lateinit var userId: String

    @Before
    fun signIn() = runBlocking<Unit>(Dispatchers.IO) {
        // A random address per test, so each run gets a new backend user with no plan and no
        // synced notes.
        val mail = "sync-${UUID.randomUUID()}@example.test"
        userId = TestEnv.backend.addUser(mail, "secret-pass")
        SupabaseManager.client.auth.signInWith(Email) { email = mail; password = "secret-pass" }
        // Cleared after sign-in, so no local note from an earlier test is pushed under this user.
        db.clearAllTables()
    }

    @After
    fun signOut() = runBlocking<Unit>(Dispatchers.IO) {
        SupabaseManager.client.auth.signOut()
        // Reset so the next test starts with sync off and no cached subscription, whatever this
        // one changed.
        Preferences.cloudSyncEnabled = false
        Preferences.subscriptionPeriodEnd = null
        Preferences.subscriptionStatus = null
    }

    /** As a paying user turns it on: the paid plan, the entitlement refresh, then the switch that Settings allows. */
    private suspend fun turnOnCloudSync() {
        TestEnv.addPaidPlan(userId)
        EntitlementsManager.refresh()
        // Stops here if the refresh did not grant cloud sync, before the sync switch is set.
        assertTrue(LicenseManager.hasCloudSync())
        Preferences.cloudSyncEnabled = true
    }

    @Test
    fun noteRoundTripsAndTakesAnotherDevicesNewerVersion() = runBlocking<Unit>(Dispatchers.IO) {
        turnOnCloudSync()
        // pageBackgrounds holds per-page JSON; after the pull it must come back unchanged.
        val note = Note(title = "Round trip", folderPath = "work/2026", pageBackgrounds = """{"-1":{"type":"LINES"}}""", canvasHeight = 1000)
        db.noteDao().insert(note)
        val points = listOf(StrokePoint(10f, 20f, 0.5f), StrokePoint(30f, 40f, 0.9f))
        db.strokeDao().insertAll(listOf(
            Stroke(noteId = note.id, points = StrokePointConverter.toJson(points), strokeWidth = 4f, penStyle = "FOUNTAIN"),
            Stroke(noteId = note.id, points = StrokePointConverter.toJson(points.reversed()), color = 0xFF0000FF.toInt())
        ))
        SyncManager.syncAllLocal(context, db.noteDao(), db.strokeDao())
        // The local version, the row's and the strokes file agree; both strokes lie on one page.
        val version = db.noteDao().getById(note.id)!!.strokeVersion
        // Backend rows hold JSON values, so the id is matched with its quotes included and the
        // version is parsed from its string form.
        assertEquals(version, TestEnv.backend.rows("notes").single { it["id"].toString() == "\"${note.id}\"" }["stroke_version"].toString().toInt())
        // Strokes are stored as one object per note and version, named user id / note id . version
        // .json.
        val stored = TestEnv.backend.objectBytes("strokes", "$userId/${note.id}.$version.json")!!
        assertEquals(1, StrokeSyncSerializer.deserialize(String(stored))!!.pageCount)

        // With the local tables empty, the next sync can rebuild the note and its strokes only
        // from the backend.
        db.clearAllTables()
        SyncManager.syncAllLocal(context, db.noteDao(), db.strokeDao())

        val pulled = db.noteDao().getById(note.id)!!
        assertEquals(listOf(note.title, note.folderPath, note.pageBackgrounds, "SYNCED"),
            listOf(pulled.title, pulled.folderPath, pulled.pageBackgrounds, pulled.syncStatus))
        val strokes = db.strokeDao().getByNoteId(note.id)
        assertEquals(listOf(points, points.reversed()), strokes.map { StrokePointConverter.fromJson(it.points) })
        assertEquals(listOf(4f to "FOUNTAIN", 3f to "BALLPEN"), strokes.map { it.strokeWidth to it.penStyle })
        assertEquals(0xFF0000FF.toInt(), strokes[1].color)

        // Another device saves version 4 of the note, with one stroke, under a new title.
        val other = listOf(InMemoryStroke(points = points.toMutableList(), strokeWidth = 6f, color = 0, penStyle = PenStyle.FOUNTAIN))
        // Version 4 is written as the newer remote state; the test expects the pull to replace the
        // local title, version and strokes with it.
        TestEnv.backend.putObject("strokes", "$userId/${note.id}.4.json",
            StrokeSyncSerializer.serialize(other, pulled.pageBackgrounds, 1, 0, 0).toByteArray())
        TestEnv.backend.insertRow("notes", buildJsonObject { put("id", note.id); put("title", "Renamed elsewhere"); put("stroke_version", 4) })
        SyncManager.syncAllLocal(context, db.noteDao(), db.strokeDao())

        val updated = db.noteDao().getById(note.id)!!
        assertEquals("Renamed elsewhere" to 4, updated.title to updated.strokeVersion)
        // Only the one stroke from the other device remains: width 6 with the original points.
        assertEquals(listOf(6f to points), db.strokeDao().getByNoteId(note.id).map { it.strokeWidth to StrokePointConverter.fromJson(it.points) })
    }

    @Test
    fun entitlementsGiveFreeTierThenPlusWithPaidProfile() = runBlocking<Unit>(Dispatchers.IO) {
        // The two tiers are inserted only when the table is empty, so repeated runs against the
        // same backend do not add duplicate rows.
        if (TestEnv.backend.rows("tier_config").isEmpty()) {
            TestEnv.backend.insertRow("tier_config", buildJsonObject { put("tier", "free"); put("max_notes", 15) })
            TestEnv.backend.insertRow("tier_config", buildJsonObject { put("tier", "plus"); put("max_notes", 1000) })
        }
        EntitlementsManager.refresh()
        // The new user has no paid plan yet, so refresh caches the free row's values.
        assertEquals("free" to 15, Preferences.cachedTier to Preferences.cachedMaxNotes)

        TestEnv.addPaidPlan(userId)
        EntitlementsManager.refresh()
        // After the paid plan is added, a second refresh switches the cache to the plus row.
        assertEquals("plus" to 1000, Preferences.cachedTier to Preferences.cachedMaxNotes)
    }
}
