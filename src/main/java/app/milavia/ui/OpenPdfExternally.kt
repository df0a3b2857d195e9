package app.milavia.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the note's PDF file in an external viewer. Returns false when the note has no PDF.
 */
internal suspend fun openPdfExternally(context: Context, noteId: String): Boolean {
    // Look up the PDF file off the main thread
    val pdfFile = withContext(Dispatchers.IO) {
        // A missing file yields null, so nothing is opened and no error is raised.
        ensurePdfFile(context, noteId)
    }
    pdfFile?.let { file ->
        PdfOpener.openExternal(context, file)
    }
    return pdfFile != null
}
