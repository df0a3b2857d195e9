/*
 * Drives MainActivity's note list: creating notes and folders, trash and restore, copy and move,
 * the sync button on a paid plan, and the update prompt. Notes are inserted straight into Room and
 * the activity is recreated so the list shows them. DAO calls run on Dispatchers.IO through a
 * blocking helper, and each test polls Room or the semantics tree until the UI's writes land. Tile
 * lookups match a node under the note's title and scroll the lazy grid to it, retrying while a
 * refresh may replace the grid.
 */
package app.milavia.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import app.milavia.MainActivity
import app.milavia.TestEnv
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.Note
import app.milavia.data.db.Stroke
import app.milavia.data.remote.StrokeSyncSerializer
import app.milavia.data.remote.SupabaseManager
import io.github.jan.supabase.auth.auth
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteListTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val db get() = AppDatabase.getInstance(ApplicationProvider.getApplicationContext())
    private val noteDao get() = db.noteDao()

    /**
     * Runs a suspending DAO call on the IO dispatcher and blocks the test thread until it returns.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Null once the note has been deleted.
     */
    private fun note(id: String) = io { noteDao.getById(id) }

    /** Puts a note into Room (as an import would) and reopens the activity, which lists it. */
    private fun seed(title: String): Note {
        val note = Note(title = title)
        io { noteDao.insert(note) }
        compose.activityRule.scenario.recreate()
        return note
    }

    /** True once the note grid holds the note with [id]. */
    private fun listed(id: String) = compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes()
        .any { it.config[SemanticsProperties.IndexForKey](id) >= 0 }

    /** A node inside the tile of [note], scrolled into view once the grid lists the note. */
    private fun inTile(note: Note, matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // The match must sit under the tile's title node, or under a node that has the title as a
        // child, so a button from another tile is not picked.
        val node = matcher and hasAnyAncestor(hasText(note.title) or hasAnyChild(hasText(note.title)))
        // A refresh may put a new grid in place of the one found: scroll again until one holds still.
        compose.waitUntil(5_000) {
            // performScrollToNode throws when the node is missing; runCatching turns that into one
            // more poll.
            listed(note.id) && runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(node) }.isSuccess
        }
        return compose.onNode(node)
    }

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun newNoteIsCreatedAndOpensInTheEditor() {
        // The ids that exist before the click; the new note is then the one id not among them.
        val before = io { noteDao.getAll() }.map { it.id }.toSet()
        compose.onAllNodes(hasText("New note") and hasClickAction())[0].performClick()
        compose.waitUntil(5_000) { io { noteDao.getAll() }.any { it.id !in before } }
        val created = io { noteDao.getAll() }.single { it.id !in before }
        // A note created from the home screen is placed at the root path.
        assertEquals("", created.folderPath)
        // The editor is open on that note: its toolbar shows the note's creation time.
        waitFor(SimpleDateFormat("MMM d, yyyy  HH:mm", Locale.getDefault()).format(Date(created.createdAt)))
        // Leaving the editor returns to the list, where New note shows again.
        compose.onNodeWithText("←").performClick()
        waitFor("New note")
    }

    @Test
    fun folderIsCreatedEnteredAndLeftThroughTheBreadcrumb() {
        // Creates a space named Work from the root, then enters it; the empty-space text confirms
        // the move.
        compose.onNodeWithContentDescription("New space").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Work")
        compose.onNodeWithText("Create").performClick()
        compose.onNodeWithText("Work").performClick()
        waitFor("This space is empty")
        // Home in the breadcrumb returns to the root, where Work is a clickable entry and no Back
        // button is shown.
        compose.onNodeWithText("Home").performClick()
        compose.onNode(hasText("Work") and hasClickAction()).assertExists()
        compose.onNodeWithContentDescription("Back").assertDoesNotExist()
    }

    @Test
    fun noteGoesToTrashIsRestoredAndDeletedForGood() {
        val n = seed("Groceries")
        inTile(n, hasContentDescription("Move to trash")).performClick()
        // Trashing sets the folder path to ".trash".
        compose.waitUntil(5_000) { note(n.id)?.folderPath == ".trash" }
        compose.onNodeWithContentDescription("Trash").performClick()
        inTile(n, hasText("Restore")).performClick()
        // Restore sets the path back to "", the root the note was seeded in.
        compose.waitUntil(5_000) { note(n.id)?.folderPath == "" }

        // Leaves the trash view before trashing the same note again.
        compose.onNodeWithContentDescription("Back").performClick()
        inTile(n, hasContentDescription("Move to trash")).performClick()
        compose.waitUntil(5_000) { note(n.id)?.folderPath == ".trash" }
        compose.onNodeWithContentDescription("Trash").performClick()
        inTile(n, hasText("Delete")).performClick()
        // Delete asks for confirmation first; only the confirmed delete removes the row.
        compose.onNodeWithText("Delete permanently").performClick()
        compose.waitUntil(5_000) { note(n.id) == null }
    }

    @Test
    fun noteIsCopiedAndMovedToAnotherFolder() {
        val n = seed("Plans")
        // One stroke, so the copy can be checked to carry exactly one.
        io { db.strokeDao().insert(Stroke(noteId = n.id, points = "[]")) }
        inTile(n, hasContentDescription("More")).performClick()
        compose.onNodeWithText("Copy").performClick()
        compose.onNodeWithText("Make copy").performClick()
        // The copy's row comes before its strokes: wait for both.
        fun copy() = io { noteDao.getAll() }.singleOrNull { it.title == "Plans (copy)" }
        compose.waitUntil(5_000) { copy()?.let { io { db.strokeDao().getByNoteId(it.id) }.size == 1 } == true }
        val copy = copy()!!
        // Waits until the grid also lists the copy before looking up the original's tile again.
        compose.waitUntil(5_000) { listed(copy.id) }

        inTile(n, hasContentDescription("More")).performClick()
        compose.onNodeWithText("Move").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Archive")
        // The text Move is tapped twice: first the menu item, then the dialog's confirm button
        // after the path is typed.
        compose.onNodeWithText("Move").performClick()
        compose.waitUntil(5_000) { note(n.id)?.folderPath == "Archive" }
        // Only the original moves; the copy stays at the root.
        assertEquals("", note(copy.id)?.folderPath)
    }

    /** The stroke_version of the note's row on the backend, null while it has none. */
    private fun remoteVersion(id: String) = TestEnv.backend.rows("notes")
        .singleOrNull { it["id"]?.jsonPrimitive?.content == id }?.get("stroke_version")?.jsonPrimitive?.int

    @Test
    fun syncButtonPushesNewNotesAndOfflineEditsOnAPaidPlan() {
        // A fixed account, given a paid plan before the UI signs in with it.
        val uid = TestEnv.backend.addUser("sync@example.com", "secret-pass")
        TestEnv.addPaidPlan(uid)
        // The finally block signs out even when an assertion fails, so the next test does not
        // start signed in.
        try {
            // As a user turns cloud sync on: sign-in (which refreshes the plan), then the Settings switch.
            compose.onAllNodes(hasContentDescription("Account") and hasClickAction())[0].performClick()
            compose.onNode(hasSetTextAction() and hasText("Email")).performTextInput("sync@example.com")
            compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret-pass")
            compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
            // The account screen must show the active plus plan before sync can be switched on.
            waitFor("Plan: Active (plus)")
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onAllNodes(hasText("Settings") and hasClickAction())[0].performClick()
            // The switch may lie below the fold in Settings, hence the scroll.
            compose.onNode(isToggleable() and hasText("Sync notes to the cloud")).performScrollTo().performClick()
            compose.onNodeWithContentDescription("Back").performClick()

            // Seeded after sync is on; seed recreates the activity so the note shows in the list.
            val n = seed("Synced note")
            io { db.strokeDao().insert(Stroke(noteId = n.id, points = "[]")) }
            compose.onNodeWithText("Sync").performClick()
            // The button tells when the whole sync has ended.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Synced ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // The first sync must push the new note and mark it SYNCED.
            assertEquals("SYNCED", note(n.id)?.syncStatus)
            // The remote version after the first push; the offline edit must raise it.
            val pushed = remoteVersion(n.id)!!

            // An offline save leaves one more stroke and the note PENDING_UPDATE.
            io {
                db.strokeDao().insert(Stroke(noteId = n.id, points = "[]"))
                // Marks the note as edited offline, so the next sync treats it as changed.
                noteDao.update(note(n.id)!!.copy(syncStatus = "PENDING_UPDATE"))
            }
            // Recreated so the list reads the changed row before Sync is tapped again.
            compose.activityRule.scenario.recreate()
            compose.onNodeWithText("Sync").performClick()
            // Passes when the backend's version has grown past the first push and the local note
            // is back to SYNCED.
            compose.waitUntil(10_000) { remoteVersion(n.id)!! > pushed && note(n.id)?.syncStatus == "SYNCED" }
            val stored = TestEnv.backend.objectBytes("strokes", "$uid/${n.id}.${remoteVersion(n.id)}.json")!!
            // The object for the new version holds both strokes.
            assertEquals(2, StrokeSyncSerializer.deserialize(String(stored))!!.strokes.size)
            // After the push, the local and remote stroke versions match.
            assertEquals(remoteVersion(n.id), note(n.id)!!.strokeVersion)
        } finally {
            io { SupabaseManager.client.auth.signOut() }
        }
    }

    @Test
    fun newerReleaseShowsTheUpdatePromptAndUpdateFetchesItsApk() {
        val apk = "not really an apk".toByteArray()
        TestEnv.backend.insertRow("app_releases", buildJsonObject {
            put("version", "9.0.0"); put("version_code", 900); put("platform", "android")
        })
        // The APK is stored under the same name that the cache file is later read from.
        TestEnv.backend.putObject("releases", "milavia-9.0.0.apk", apk)
        // Returning to the app checks for updates again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // The prompt's Update button must appear once the check runs on resume.
        waitFor("Update")
        compose.onNodeWithText("Update").performClick()
        waitFor("Install")
        // The download is saved in the activity's cache directory under the object's name and must
        // match the stored bytes exactly.
        assertArrayEquals(apk, File(compose.activity.cacheDir, "milavia-9.0.0.apk").readBytes())
    }
}
