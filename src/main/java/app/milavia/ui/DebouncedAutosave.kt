package app.milavia.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.editor.CanvasState
import kotlinx.coroutines.delay

/**
 * Runs after the autosave debounce delay. Saves stroke data via
 * saveStrokesQuick, skipping if the canvas is in version preview mode.
 */
internal suspend fun debouncedAutosave(
    canvasState: CanvasState,
    database: AppDatabase,
    strokeDao: StrokeDao,
    noteDao: NoteDao,
    noteId: String,
    noteTitle: MutableState<String>
) {
    // delay is cancellable, so cancelling this coroutine within 3 s drops the save.
    delay(3000L) // 3-second debounce window
    // Checked after the delay, so a preview started during the wait still blocks the save.
    if (canvasState.isPreviewingVersion) return
    try {
        Log.d("EditorSave", "AUTOSAVE: debounced save starting, ${canvasState.strokes.size} strokes")
        val title = noteTitle.value
        saveStrokesQuick(database, strokeDao, noteDao, noteId, canvasState, title)
        Log.d("EditorSave", "AUTOSAVE: completed successfully")
    } catch (e: Exception) {
        Log.e("EditorSave", "AUTOSAVE: FAILED", e)
    }
}
