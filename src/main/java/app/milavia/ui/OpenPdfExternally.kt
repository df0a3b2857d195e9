package app.milavia.ui

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the note's PDF file in an external viewer.
 */
internal suspend fun openPdfExternally(context: Context, noteId: String) {
    // Look up the PDF file off the main thread
    val pdfFile = withContext(Dispatchers.IO) {
        // A missing file yields null, so nothing is opened and no error is raised.
        File(context.filesDir, "$noteId.pdf").takeIf { it.exists() }
    }
    pdfFile?.let { file ->
        PdfOpener.openExternal(context, file)
    }
}
