/*
 * Removes the note's PDF under filesDir/pdfs, ignoring a missing file.
 */
package app.milavia.ui

import android.content.Context

import java.io.File

suspend fun deleteNotePdf(context: Context, noteId: String) {
    val file = File(context.filesDir, "pdfs/$noteId.pdf")
    file.delete()
}
