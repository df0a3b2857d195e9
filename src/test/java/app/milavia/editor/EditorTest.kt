/*
 * Drives the note editor through the real activity under Robolectric and checks what ends up in
 * Room. It covers strokes that are drawn, undone, erased or moved with the lasso, a page
 * background and a renamed title. A rule chain inserts the test note before the activity launches,
 * so the list already holds it. openNote taps the note and waits for the editor, and leaveEditor
 * presses back, which saves. Touches are built as MotionEvents and sent straight to the DrawCanvas
 * found in the window's view tree; one test works on CanvasState alone, without the UI.
 */
package app.milavia.editor

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import app.milavia.MainActivity
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.Note
import app.milavia.data.db.StrokePoint
import app.milavia.data.db.StrokePointConverter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The editor as a user reaches it: a note in the list is opened, drawn on, edited and left. */
@RunWith(RobolectricTestRunner::class)
class EditorTest {
    /**
     * A new note per test instance; every helper query is keyed by its id.
     */
    private val note = Note(title = "Editor test")
    private val db get() = AppDatabase.getInstance(ApplicationProvider.getApplicationContext())
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking { db.noteDao().insert(note) }
    }).around(compose)

    @Test
    fun strokesAreSavedAndUndoRemovesTheLast() {
        openNote()
        draw(50f to 100f, 150f to 100f, 250f to 100f)
        draw(50f to 300f, 150f to 300f, 250f to 300f)
        // The undo button may be scrolled out of view in the toolbar, hence the scroll before the
        // click.
        compose.onNodeWithText("↩️").performScrollTo().performClick()
        leaveEditor()
        // The first stroke stays, the second is undone.
        assertEquals(setOf(100f), storedStrokes().single().map { it.y }.toSet())
    }

    @Test
    fun pageDeleteCountsAsAChangeAndUndoAfterScalingRestoresScaledStrokes() {
        // With a stored height of 1000, the second stroke (y 1010 to 1020) lies on page 1 and the
        // first stroke on page 0. So deletePage(1) removes only the second stroke.
        val state = CanvasState().apply { storedCanvasHeight = 1000 }
        state.loadStrokes(listOf(
            InMemoryStroke(points = mutableListOf(StrokePoint(10f, 10f, 1f), StrokePoint(20f, 20f, 1f))),
            InMemoryStroke(points = mutableListOf(StrokePoint(10f, 1010f, 1f), StrokePoint(20f, 1020f, 1f)))
        ))
        state.deletePage(1)
        assertTrue(state.hasLocalChanges)

        // Erasing the first stroke leaves the canvas empty before scaling by 2. Undo is expected
        // to bring the erased stroke back at the new scale: (10,10),(20,20) becomes
        // (20,20),(40,40), with width 4.
        state.eraseStrokeAt(10f, 10f)
        state.scaleAllStrokes(2f)
        state.undo()
        assertEquals(listOf(20f to 20f, 40f to 40f), state.strokes.single().points.map { it.x to it.y })
        assertEquals(4f, state.strokes.single().strokeWidth)
    }

    @Test
    fun eraserRemovesTheStrokeTouched() {
        openNote()
        draw(50f to 100f, 150f to 100f, 250f to 100f)
        draw(50f to 300f, 150f to 300f, 250f to 300f)
        compose.onNodeWithText("🧹").performClick()
        // A short touch at the middle of the first stroke, (150,100), with the eraser on; only the
        // stroke at y 300 may remain.
        draw(150f to 100f, 151f to 100f)
        leaveEditor()
        assertEquals(300f, storedStrokes().single().first().y, 0.01f)
    }

    @Test
    fun reopenedStrokeMovedByLassoLandsWhereDropped() {
        openNote()
        draw(50f to 100f, 150f to 100f, 250f to 100f)
        leaveEditor()
        // Checks the stroke was saved on leaving, before the note is opened again.
        assertEquals(100f, storedStrokes().single().first().y, 0.01f)

        // The stroke comes back with the note: the lasso finds it where it was drawn.
        openNote()
        compose.onNodeWithText("➿").performClick()
        // With the lasso tool on, this touch runs from (30,70) through (150,100) to (280,140),
        // across the span the stroke covers (x 50 to 250 at y 100). It should produce the
        // selection node that is dragged next.
        draw(30f to 70f, 150f to 100f, 280f to 140f)
        compose.onNodeWithContentDescription("Selected strokes")
            .performTouchInput { swipe(center, center + Offset(0f, 200f), 400) }
        compose.waitForIdle()
        leaveEditor()
        // The drag moves the selection by the distance past the touch slop.
        val moved = 200f - ViewConfiguration.get(compose.activity).scaledTouchSlop
        val points = storedStrokes().single()
        assertEquals(50f, points.first().x, 0.5f)
        assertEquals(100f + moved, points.first().y, 1.5f)
    }

    @Test
    fun pageBackgroundChosenInTheDialogIsStored() {
        openNote()
        compose.onNodeWithText("🖼️").performScrollTo().performClick()
        compose.onNodeWithText("Lines").performClick()
        compose.onNodeWithText("Apply").performClick()
        // Polls Room for up to five seconds until both the note's bgType and its per-page
        // background JSON name LINES.
        compose.waitUntil(5_000) { storedNote().let { it.bgType == "LINES" && it.pageBackgrounds.contains("LINES") } }
    }

    @Test
    fun renamedTitleIsStored() {
        openNote()
        // Tapping the title in the editor opens the rename dialog and its Title field.
        compose.onNodeWithText("Editor test").performClick()
        compose.onNodeWithText("Title").performTextReplacement("Renamed")
        compose.onNodeWithText("Rename").performClick()
        compose.waitUntil(5_000) { storedNote().title == "Renamed" }
    }

    /**
     * The note inserted by the rule must still exist, or the non-null assertion throws.
     */
    private fun storedNote(): Note = runBlocking { db.noteDao().getById(note.id)!! }

    /**
     * Each stored stroke's JSON points decoded into a list, in the order the DAO returns the
     * strokes.
     */
    private fun storedStrokes(): List<List<StrokePoint>> =
        runBlocking { db.strokeDao().getByNoteId(note.id) }.map { StrokePointConverter.fromJson(it.points) }

    /** Taps the note in the list and waits until the editor has loaded it. */
    private fun openNote() {
        // First waits for any scrollable list to exist, then scrolls it until the note's title is
        // in view.
        compose.waitUntil(5_000) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Editor test"))
        compose.onNodeWithText("Editor test").performClick()
        // The editor counts as loaded when the undo button shows, the title appears exactly once
        // and the DrawCanvas has a non-zero width. The single title means the list is no longer in
        // the tree alongside the editor, and the width check keeps touches from going to a view
        // not yet measured.
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("↩️").fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("Editor test").fetchSemanticsNodes().size == 1 &&
                (findCanvas(compose.activity.window.decorView)?.width ?: 0) > 0
        }
    }

    /** Back: the editor saves and returns to the list. */
    private fun leaveEditor() {
        // The back press runs on the UI thread; the wait ends when the undo button is gone, that
        // is, when the editor has closed.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("↩️").fetchSemanticsNodes().isEmpty() }
    }

    private fun canvas(): DrawCanvas = findCanvas(compose.activity.window.decorView)!!

    /**
     * Searches the view tree depth first and returns the first DrawCanvas found, or null when none
     * is attached.
     */
    private fun findCanvas(view: View): DrawCanvas? = when (view) {
        is DrawCanvas -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findCanvas(view.getChildAt(it)) }
        else -> null
    }

    /** One touch on the canvas through the given points (canvas pixels). */
    private fun draw(vararg points: Pair<Float, Float>) {
        val view = canvas()
        // One time stamp serves as both down time and event time for every event of the gesture.
        val t = SystemClock.uptimeMillis()
        fun event(action: Int, p: Pair<Float, Float>) = MotionEvent.obtain(t, t, action, p.first, p.second, 0)
        // The whole gesture is sent in one UI-thread block so it is handled in order before
        // waitForIdle. points must not be empty, since first() throws on an empty array. One point
        // gives DOWN then UP with no MOVE.
        compose.runOnUiThread {
            view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, points.first()))
            points.drop(1).forEach { view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, it)) }
            view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, points.last()))
        }
        compose.waitForIdle()
    }
}
