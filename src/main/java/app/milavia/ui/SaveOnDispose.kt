package app.milavia.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.editor.CanvasState
import app.milavia.editor.DrawCanvas
import app.milavia.editor.PdfBackgroundRenderer

/**
 * Saves stroke data on composition dispose with full cloud sync, then
 * closes the PDF background renderer if one was passed in.
 *
 * Save failures are logged and do not prevent the renderer from being
 * closed.
 */
internal suspend fun saveOnDispose(
    context: Context,
    strokeDao: StrokeDao,
    noteDao: NoteDao,
    noteId: String,
    canvasState: CanvasState,
    currentTitle: String,
    rendererToClose: PdfBackgroundRenderer?,
    drawCanvasRef: MutableState<DrawCanvas?>
) {
    try {
        // Read at dispose time, so the save uses the latest canvas held by the ref.
        val dc = drawCanvasRef.value
        saveStrokes(context, strokeDao, noteDao, noteId, canvasState, dc, currentTitle)
        Log.d("EditorSave", "DISPOSE: saveStrokes completed")
    } catch (e: Exception) {
        Log.e("EditorSave", "DISPOSE: saveStrokes FAILED", e)
    }

    // Closed only after the save attempt; a null renderer is skipped.
    rendererToClose?.close()
}
