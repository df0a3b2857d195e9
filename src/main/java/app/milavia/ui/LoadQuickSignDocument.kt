/*
 * Loads one quick-sign document's PDF into the editor's shared state. A copy already in app
 * storage is rendered at once, skipping sign-in and the metadata fetch, so doc stays unset on that
 * path. Otherwise a signed-in user is required, the row is fetched into doc and the original PDF
 * is downloaded. Every outcome ends on the main dispatcher in a small helper that clears
 * isLoading.
 */
package app.milavia.ui

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import app.milavia.data.remote.QuickSignManager
import app.milavia.data.remote.SupabaseManager
import app.milavia.data.remote.dto.QuickSignDocument
import app.milavia.editor.CanvasState
import app.milavia.editor.PdfBackgroundRenderer

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadQuickSignDocument(
    context: Context,
    docId: String,
    loadError: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    doc: MutableState<QuickSignDocument?>,
    canvasState: CanvasState,
    pdfRenderer: MutableState<PdfBackgroundRenderer?>,
) {
    try {
        // A document sent over the LAN page already lies on this device.
        val lanPdf = File(context.filesDir, "quicksign/$docId/original.pdf")
        if (lanPdf.exists()) {
            val renderer = PdfBackgroundRenderer(lanPdf)
            withContext(Dispatchers.Main) { showPdfRenderer(renderer, canvasState, pdfRenderer, isLoading) }
            return
        }
        val user = SupabaseManager.client.auth.currentUserOrNull()
        if (user == null) {
            withContext(Dispatchers.Main) { setNotSignedIn(loadError, isLoading) }
            return
        }

        val qsDoc = SupabaseManager.client
            .from("quick_sign_documents")
            .select {
                // first() throws on an empty result, so an unknown id ends in the catch as a load
                // error.
                filter { eq("id", docId) }
            }
            .decodeAs<List<QuickSignDocument>>()
            .first()
        // Set before the download, so doc keeps the metadata even if the download then fails.
        doc.value = qsDoc

        val pdf = QuickSignManager.downloadOriginalPdf(context, user.id, docId)
        if (pdf == null) {
            withContext(Dispatchers.Main) { setDownloadFailed(loadError, isLoading) }
            return
        }

        val renderer = PdfBackgroundRenderer(pdf)
        withContext(Dispatchers.Main) {
            showPdfRenderer(renderer, canvasState, pdfRenderer, isLoading)
        }
    } catch (e: Exception) {
        Log.e("QuickSignEditor", "Load failed", e)
        withContext(Dispatchers.Main) {
            showLoadError(e, loadError, isLoading)
        }
    }
}
