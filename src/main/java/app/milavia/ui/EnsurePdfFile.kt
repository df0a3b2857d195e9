package app.milavia.ui

import android.content.Context
import java.io.File

/**
 * Returns the PDF file for the note, as provided by [PdfOpener.ensurePdf].
 */
internal suspend fun ensurePdfFile(context: Context, noteId: String): File? {
    // Delegates directly; any exception from ensurePdf reaches the caller.
    return PdfOpener.ensurePdf(context, noteId)
}
