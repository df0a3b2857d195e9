package app.milavia.ui

import android.util.Log
import androidx.room.withTransaction
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.data.db.SyncStatus
import app.milavia.data.remote.StrokeSyncSerializer
import app.milavia.data.remote.SyncManager
import app.milavia.editor.CanvasState
import app.milavia.editor.DrawCanvas
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Replaces the note's strokes with the newest remote version: the remote row names the version,
 * its strokes file is downloaded, stored locally with the row's version and PDF flag, and loaded
 * into the canvas. Nothing changes when the row or the file can't be had.
 */
internal suspend fun pullRemoteStrokes(
    noteId: String,
    canvasState: CanvasState,
    drawCanvas: DrawCanvas?,
    db: AppDatabase,
    noteDao: NoteDao,
    strokeDao: StrokeDao,
    source: String
) {
    val remote = withContext(Dispatchers.IO) { fetchRemoteNotes(noteId).firstOrNull() } ?: return
    val json = SyncManager.downloadStrokes(noteId, remote.strokeVersion) ?: return
    val envelope = StrokeSyncSerializer.deserialize(json) ?: return
    val strokes = StrokeSyncSerializer.toInMemoryStrokes(envelope)
    db.withTransaction {
        replaceLocalStrokes(strokeDao, noteId, strokes.toDbStrokes(noteId, System.currentTimeMillis()))
        noteDao.getById(noteId)?.let { note ->
            noteDao.update(
                note.copy(
                    strokeVersion = remote.strokeVersion,
                    pageBackgrounds = envelope.pageBackgrounds,
                    hasPdfBackground = if (remote.hasPdfBackground) 1 else 0,
                    syncStatus = SyncStatus.SYNCED.name
                )
            )
        }
    }
    withContext(Dispatchers.Main) {
        canvasState.loadStrokes(strokes)
        applyPageBackgrounds(canvasState, envelope.pageBackgrounds, canvasState.defaultBackground)
        canvasState.hasPdfBackground = remote.hasPdfBackground
        drawCanvas?.redrawAll()
    }
    Log.d("EditorSave", "$source: pulled v${remote.strokeVersion} with ${strokes.size} strokes for $noteId")
}
