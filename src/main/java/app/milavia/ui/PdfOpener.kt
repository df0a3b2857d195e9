/*
 * Finds a note's PDF on the device or downloads it, and opens a file in an outside viewer app.
 * ensurePdf checks the exported copy, then the cached download, then the background PDF, and
 * returns the first one that exists. Only when none exist does it download the file, saving it as
 * the cached copy so later calls skip the network. openExternal takes the resulting file and
 * shares it with a viewer through a FileProvider content URI.
 */
package app.milavia.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import app.milavia.data.remote.SupabaseManager

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.storage.storage

import java.io.File

object PdfOpener {
    /**
     * Returns null when no user is signed in or the download throws, so callers must handle a
     * missing file.
     */
    suspend fun ensurePdf(context: Context, noteId: String): File? {
        val exported = File(context.filesDir, "exports/$noteId.pdf")
        if (exported.exists()) return exported

        val cached = File(context.filesDir, "pdfs/$noteId.pdf")
        if (cached.exists()) return cached

        val background = File(context.filesDir, "pdfs/${noteId}_background.pdf")
        if (background.exists()) return background

        // No local copy: fetch the user's PDF from storage and cache it
        return try {
            val userId = SupabaseManager.client.auth.currentUserOrNull()?.id ?: return null
            val bytes = SupabaseManager.client.storage.from("pdfs")
                .downloadAuthenticated("$userId/$noteId.pdf")
            // Creates the pdfs directory on first download, because writeBytes fails if the parent
            // directory is missing.
            cached.parentFile?.mkdirs()
            cached.writeBytes(bytes)
            cached
        } catch (e: Exception) {
            Log.w("PdfOpener", "Failed to download PDF for note $noteId", e)
            null
        }
    }

    fun openExternal(context: Context, pdfFile: File) {
        // The file must sit in a path that the provider for this authority exposes, otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            pdfFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            // NEW_TASK lets this start from a non-Activity context, and the read grant lets the
            // viewer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No PDF viewer installed", Toast.LENGTH_LONG).show()
        }
    }
}
