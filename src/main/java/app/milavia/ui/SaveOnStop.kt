package app.milavia.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import app.milavia.data.Preferences
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.editor.CanvasState
import app.milavia.editor.DrawCanvas

/**
 * Saves when the editor receives ON_STOP. When cloud sync is enabled
 * AND the canvas has local changes, this runs a full save with sync via
 * saveStrokes. Otherwise it falls back to a quick save via
 * saveStrokesQuick.
 */
internal suspend fun saveOnStop(
    canvasState: CanvasState,
    context: Context,
    strokeDao: StrokeDao,
    noteDao: NoteDao,
    noteId: String,
    database: AppDatabase,
    drawCanvasRef: MutableState<DrawCanvas?>,
    noteTitle: MutableState<String>
) {
    try {
        // Both conditions are needed: with sync enabled but no local changes, the quick save still
        // runs.
        if (Preferences.cloudSyncEnabled && canvasState.hasLocalChanges) {
            val dc = drawCanvasRef.value
            // Title is read when ON_STOP fires, not when the editor opened.
            val title = noteTitle.value
            saveStrokes(context, strokeDao, noteDao, noteId, canvasState, dc, title)
            Log.d("EditorSave", "ON_STOP: full save with sync completed successfully")
        } else {
            val title = noteTitle.value
            saveStrokesQuick(database, strokeDao, noteDao, noteId, canvasState, title)
            Log.d("EditorSave", "ON_STOP: quick save completed successfully")
        }
    } catch (e: Exception) {
        Log.e("EditorSave", "ON_STOP: save FAILED", e)
    }
}
