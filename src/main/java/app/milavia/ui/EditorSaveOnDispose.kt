/*
 * Cleans up the editor when it leaves the composition: it cancels preview work and restores
 * stashed strokes, then either closes the PDF renderer directly or passes it to saveOnDispose on
 * an IO coroutine. The save runs only when strokesLoaded is true and savedViaBack is false. Both
 * flags are read at dispose time, so they must already be set when the editor leaves.
 */
package app.milavia.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.editor.CanvasState
import app.milavia.editor.DrawCanvas
import app.milavia.editor.PdfBackgroundRenderer
import app.milavia.editor.TemplateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
internal fun EditorSaveOnDispose(
    drawCanvasRef: MutableState<DrawCanvas?>,
    canvasState: CanvasState,
    templateManager: TemplateManager,
    strokesLoaded: MutableState<Boolean>,
    savedViaBack: MutableState<Boolean>,
    previewJob: MutableState<Job?>,
    pdfRenderer: MutableState<PdfBackgroundRenderer?>,
    noteTitle: MutableState<String>,
    context: Context,
    strokeDao: StrokeDao,
    noteDao: NoteDao,
    noteId: String
) {
    // Keying on Unit runs the effect once per entry into composition, so onDispose fires when the
    // editor leaves, not on recomposition.
    DisposableEffect(Unit) {
        onDispose {
            Log.d("EditorSave", "DISPOSE: onDispose fired, strokesLoaded=${strokesLoaded.value}, savedViaBack=${savedViaBack.value}, strokes=${canvasState.strokes.size}")
            // Cancel any in-progress preview generation
            previewJob.value?.cancel()
            // Restore any stashed strokes before saving
            canvasState.restoreStashedStrokes()
            // Don't save if strokes were never loaded
            if (!strokesLoaded.value) {
                Log.w("EditorSave", "DISPOSE: skipping save — strokes not yet loaded from DB")
                // The renderer is closed here because saveOnDispose, which would otherwise receive
                // it, is not called on this branch.
                pdfRenderer.value?.close()
            } else if (savedViaBack.value) {
                // Don't save if manual back navigation already handled it
                Log.d("EditorSave", "DISPOSE: skipping save — already saved via back")
                pdfRenderer.value?.close()
            } else {
                // The title and renderer are read now, because the coroutine runs after disposal,
                // when these states may have changed.
                val title = noteTitle.value
                val renderer = pdfRenderer.value
                // Save in a scope that outlives the composition
                CoroutineScope(Dispatchers.IO).launch {
                    // The renderer is passed as rendererToClose instead of being closed here, so
                    // saveOnDispose handles closing it on this branch.
                    saveOnDispose(
                        context = context,
                        strokeDao = strokeDao,
                        noteDao = noteDao,
                        noteId = noteId,
                        canvasState = canvasState,
                        currentTitle = title,
                        rendererToClose = renderer,
                        drawCanvasRef = drawCanvasRef
                    )
                }
            }
            // This runs on every branch right away, without waiting for the launched save.
            templateManager.close()
        }
    }
}
