/*
 * Runs saveStrokes with the current canvas and title, then reads the note row back and passes it
 * to syncStrokeVersion, switching to Dispatchers.Main only for that last step.
 */
package app.milavia.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.editor.CanvasState
import app.milavia.editor.DrawCanvas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the current canvas, then reloads the note and updates the stroke version on the main thread.
 */
suspend fun saveAndReloadNote(
    context: Context,
    strokeDao: StrokeDao,
    noteDao: NoteDao,
    noteId: String,
    canvasState: CanvasState,
    drawCanvasRef: MutableState<DrawCanvas?>,
    noteTitle: MutableState<String>,
    currentStrokeVersion: MutableState<Int>
) {
    // The refs are read once before the save, so later changes to them do not affect this call.
    val dc = drawCanvasRef.value
    val title = noteTitle.value
    saveStrokes(context, strokeDao, noteDao, noteId, canvasState, dc, title)
    // A missing note row skips the version sync.
    noteDao.getById(noteId)?.let { note ->
        withContext(Dispatchers.Main) {
            syncStrokeVersion(note, currentStrokeVersion)
        }
    }
}
