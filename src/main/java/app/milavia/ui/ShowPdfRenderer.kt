/*
 * Publishes a ready renderer to the editor and ends loading.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState

import app.milavia.editor.CanvasState
import app.milavia.editor.PdfBackgroundRenderer

internal fun showPdfRenderer(
    renderer: PdfBackgroundRenderer,
    canvasState: CanvasState,
    pdfRenderer: MutableState<PdfBackgroundRenderer?>,
    isLoading: MutableState<Boolean>,
) {
    pdfRenderer.value = renderer
    // Keeps the canvas at one page or more, so a renderer reporting 0 pages gives 1.
    canvasState.pageCount = renderer.pageCount.coerceAtLeast(1)
    isLoading.value = false
}
