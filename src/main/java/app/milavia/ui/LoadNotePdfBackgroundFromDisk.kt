package app.milavia.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import app.milavia.editor.CanvasState
import app.milavia.editor.DrawCanvas
import app.milavia.editor.PdfBackgroundRenderer
import java.io.File

/**
 * Opens `pdfs/<noteId>.pdf` as the note's PDF background and hands it to the canvas. The note gets
 * at least as many pages as the PDF. A missing or unreadable file leaves the editor as it is.
 */
internal fun loadNotePdfBackgroundFromDisk(
    context: Context,
    noteId: String,
    canvasState: CanvasState,
    pdfRenderer: MutableState<PdfBackgroundRenderer?>,
    drawCanvasRef: MutableState<DrawCanvas?>
) {
    val file = File(context.filesDir, "pdfs/$noteId.pdf")
    if (!file.exists()) return
    val renderer = try {
        PdfBackgroundRenderer(file)
    } catch (e: Exception) {
        Log.w("EditorScreen", "Failed to open PDF background for $noteId", e)
        return
    }
    val previous = pdfRenderer.value
    pdfRenderer.value = renderer
    canvasState.hasPdfBackground = true
    canvasState.pageCount = maxOf(canvasState.pageCount, renderer.pageCount)
    drawCanvasRef.value?.noteBackgroundPdfRenderer = renderer
    previous?.close()
}
