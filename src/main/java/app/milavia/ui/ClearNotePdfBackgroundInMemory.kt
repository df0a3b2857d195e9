package app.milavia.ui

import androidx.compose.runtime.MutableState
import app.milavia.editor.CanvasState
import app.milavia.editor.DrawCanvas
import app.milavia.editor.PdfBackgroundRenderer

/**
 * Drops the note's PDF background from the editor: the canvas stops drawing it before the
 * renderer is closed. The file on disk is left to the caller.
 */
internal fun clearNotePdfBackgroundInMemory(
    noteId: String,
    canvasState: CanvasState,
    pdfRenderer: MutableState<PdfBackgroundRenderer?>,
    drawCanvasRef: MutableState<DrawCanvas?>
) {
    drawCanvasRef.value?.noteBackgroundPdfRenderer = null
    pdfRenderer.value?.close()
    pdfRenderer.value = null
    canvasState.hasPdfBackground = false
}
