/*
 * Renders an "Update" text button that hides the update prompt and, in the given scope, pulls
 * remote strokes for the note into the canvas and database. The pull can add or remove the note's
 * PDF background, so the PDF state before and after is compared. If the PDF was removed, the
 * in-memory renderer is cleared and the cached file deleted. If it was added, the PDF is fetched
 * and loaded from disk. Any exception in this sequence is logged, not rethrown.
 */
package app.milavia.ui

import android.content.Context
import android.util.Log

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import app.milavia.data.db.AppDatabase
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.editor.CanvasState
import app.milavia.editor.DrawCanvas
import app.milavia.editor.PdfBackgroundRenderer

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Prompt to pull newer remote strokes for the current note. */
@Composable
internal fun RemoteUpdateButton(
    scope: CoroutineScope,
    noteId: String,
    canvasState: CanvasState,
    db: AppDatabase,
    noteDao: NoteDao,
    strokeDao: StrokeDao,
    context: Context,
    showRemoteUpdateAvailable: MutableState<Boolean>,
    pdfRenderer: MutableState<PdfBackgroundRenderer?>,
    drawCanvasRef: MutableState<DrawCanvas?>
) {
    TextButton(
        onClick = {
            showRemoteUpdateAvailable.value = false
            scope.launch {
                try {
                    // Captured before the pull because pullRemoteStrokes can change
                    // canvasState.hasPdfBackground; a non-null renderer is the "before" signal.
                    val hadPdfBackground = pdfRenderer.value != null
                    pullRemoteStrokes(
                        noteId,
                        canvasState,
                        drawCanvasRef.value,
                        db,
                        noteDao,
                        strokeDao,
                        "Realtime"
                    )
                    val hasPdfNow = canvasState.hasPdfBackground
                    // Bring the PDF background in line with the pulled note state.
                    when {
                        // PDF removed remotely: drop the in-memory renderer first, then delete
                        // filesDir/pdfs/<id>.pdf on the IO dispatcher.
                        hadPdfBackground && !hasPdfNow -> {
                            clearNotePdfBackgroundInMemory(noteId, canvasState, pdfRenderer, drawCanvasRef)
                            withContext(Dispatchers.IO) {
                                File(context.filesDir, "pdfs/$noteId.pdf").delete()
                            }
                            drawCanvasRef.value?.redrawAll()
                            drawCanvasRef.value?.forceFullRefresh()
                        }
                        // PDF added remotely: ensurePdf is called before the disk load; if the
                        // state did not change, no PDF work runs.
                        !hadPdfBackground && hasPdfNow -> {
                            PdfOpener.ensurePdf(context, noteId)
                            loadNotePdfBackgroundFromDisk(context, noteId, canvasState, pdfRenderer, drawCanvasRef)
                            drawCanvasRef.value?.forceFullRefresh()
                        }
                    }
                } catch (e: Exception) {
                    // The prompt stays hidden after a failure, so no retry button appears until
                    // the flag is set again.
                    Log.w("EditorSave", "REALTIME: stroke pull failed for $noteId", e)
                }
            }
        },
        content = {
            Text("Update", fontSize = 14.sp)
        }
    )
}
