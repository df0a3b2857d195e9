/*
 * Disposal hook that closes the PDF renderer held in shared state when the effect leaves.
 */
package app.milavia.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import app.milavia.editor.PdfBackgroundRenderer

internal class ReleasePdfRenderer(
    private val pdfRenderer: MutableState<PdfBackgroundRenderer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the state at dispose time, so it closes whichever renderer was stored last.
        pdfRenderer.value?.close()
    }
}
