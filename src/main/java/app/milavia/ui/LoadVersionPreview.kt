package app.milavia.ui

import android.util.Log

import androidx.compose.runtime.MutableState

import app.milavia.data.db.AppDatabase
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.data.remote.StrokeSyncSerializer
import app.milavia.data.remote.SyncManager
import app.milavia.editor.CanvasState
import app.milavia.editor.DrawCanvas

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadVersionPreview(
    needsFlush: Ref.BooleanRef,
    db: AppDatabase,
    strokeDao: StrokeDao,
    noteDao: NoteDao,
    noteId: String,
    canvasState: CanvasState,
    savedStrokesJsonCache: MutableMap<Int, String>,
    versionNumber: Int,
    noteTitle: MutableState<String>,
    generation: Int,
    previewGeneration: MutableState<Int>,
    showVersions: MutableState<Boolean>,
    previewingVersion: MutableState<Int?>,
    drawCanvasRef: MutableState<DrawCanvas?>,
    versionPreviewLoading: MutableState<Boolean>
) {
    // Save pending strokes before the preview loads into the canvas. A failed save is only logged,
    // and the preview still goes ahead.
    if (needsFlush.element) {
        try {
            saveStrokesQuick(
                db = db,
                strokeDao = strokeDao,
                noteDao = noteDao,
                noteId = noteId,
                canvasState = canvasState,
                title = noteTitle.value
            )
        } catch (e: Exception) {
            // Rethrow cancellation so the generic catch does not swallow it and the coroutine
            // still stops.
            if (e is CancellationException) throw e
            Log.e("EditorSave", "PREVIEW: pre-preview flush FAILED", e)
        }
    }

    // Only successful downloads are cached
    val versionJson = savedStrokesJsonCache[versionNumber]
        ?: SyncManager.downloadStrokesForVersion(noteId, versionNumber)
            ?.also { savedStrokesJsonCache[versionNumber] = it }
    // A failed download gives null here, which leaves previewStrokes null. The canvas then stays as it
    // is and only the loading flag is cleared.
    val envelope = versionJson?.let { StrokeSyncSerializer.deserialize(it) }
    val previewStrokes = envelope?.let { StrokeSyncSerializer.toInMemoryStrokes(it) }

    if (previewStrokes != null) {
        withContext(Dispatchers.Main) {
            // If generation changed while downloading, a newer preview was requested — discard
            if (generation != previewGeneration.value) return@withContext
            // Discard the result if the version history dialog was closed meanwhile
            if (!showVersions.value) return@withContext
            // Load into the canvas for visual rendering
            if (canvasState.loadStrokesForPreview(previewStrokes)) {
                // Mark the version as previewed only when the canvas accepted the strokes.
                previewingVersion.value = versionNumber
                drawCanvasRef.value?.redrawAll()
                drawCanvasRef.value?.forceFullRefresh()
            }
        }
    }
    // Clear the loading flag after the canvas update. Only clear if no newer preview has started.
    withContext(Dispatchers.Main) {
        if (generation == previewGeneration.value) {
            versionPreviewLoading.value = false
        }
    }
}
