/*
 * Lists documents awaiting a signature, from the quick_sign_documents table and from a local
 * quicksign folder, then moves a PDF through storage: the original is downloaded into the app
 * cache, a signed copy is uploaded under the same userId/docId prefix, and the row's status is
 * rewritten. The two fetch paths and the download catch errors and return an empty list or null,
 * while the upload and the status update let exceptions reach the caller.
 */
package app.milavia.data.remote

import android.content.Context
import android.util.Log

import app.milavia.data.remote.dto.QuickSignDocument

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType

import java.io.File

import kotlin.io.readBytes
import kotlin.io.writeBytes

object QuickSignManager {

    private const val TAG = "QuickSignManager"

    suspend fun fetchPendingDocuments(): List<QuickSignDocument> {
        return try {
            // Without a signed-in user no query is sent and the result is an empty list.
            SupabaseManager.client.auth.currentUserOrNull() ?: return emptyList()
            // The strict gt on expires_at drops rows expiring at or before this instant.
            val now = java.time.Instant.now().toString()
            SupabaseManager.client.postgrest
                .from("quick_sign_documents")
                .select {
                    filter {
                        eq("status", "pending")
                        gt("expires_at", now)
                    }
                }
                .decodeList<QuickSignDocument>()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch pending documents", e)
            emptyList()
        }
    }

    /**
     * Documents sent over the LAN page: filesDir/quicksign/<id>/original.pdf, named by their id as
     * the LAN list names them, that have no signed.pdf beside them yet.
     */
    fun fetchLanPendingDocuments(context: Context): List<QuickSignDocument> =
        File(context.filesDir, "quicksign").listFiles().orEmpty()
            .filter { File(it, "original.pdf").exists() && !File(it, "signed.pdf").exists() }
            .map { QuickSignDocument(id = it.name, name = it.name) }

    suspend fun downloadOriginalPdf(context: Context, userId: String, docId: String): File? {
        return try {
            val bytes = SupabaseManager.client.storage
                .from("quicksign")
                .downloadAuthenticated("$userId/$docId/original.pdf")
            // Cached copies are keyed by docId alone, so a repeat download overwrites the earlier
            // file.
            val dir = File(context.cacheDir, "quicksign").apply { if (!exists()) mkdirs() }
            val file = File(dir, "$docId.pdf")
            file.writeBytes(bytes)
            file
        } catch (e: Exception) {
            Log.e(TAG, "Failed to download PDF for $docId", e)
            null
        }
    }

    suspend fun uploadSignedPdf(userId: String, docId: String, file: File) {
        SupabaseManager.client.storage
            .from("quicksign")
            .upload(
                path = "$userId/$docId/signed.pdf",
                data = file.readBytes(),
            ) {
                // Upsert lets a second signing replace an existing signed.pdf instead of failing.
                upsert = true
                contentType = ContentType.Application.Pdf
            }
    }

    /**
     * Writes the status string unchecked and stamps updated_at with the current time.
     */
    suspend fun updateStatus(docId: String, status: String) {
        SupabaseManager.client.postgrest
            .from("quick_sign_documents")
            .update(
                {
                    set("status", status)
                    set("updated_at", java.time.Instant.now().toString())
                }
            ) {
                filter { eq("id", docId) }
            }
    }
}
