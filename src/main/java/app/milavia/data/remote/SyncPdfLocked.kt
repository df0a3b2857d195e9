/*
 * Uploads one note's PDF while holding the given mutex, warns when the lock took over a second to
 * acquire, and records "syncPdf" in SyncManager.lockHolders meanwhile.
 */
package app.milavia.data.remote

import android.content.Context
import android.util.Log

import io.github.jan.supabase.auth.auth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

suspend fun syncPdfLocked(
    mutex: Mutex,
    lockWaitStart: Long,
    noteId: String,
    context: Context
) {
    // Per-note mutex: waits for the lock (rather than skipping) so the PDF upload always runs.
    mutex.withLock {
        // For example, if waiting began at 1000 ms and the lock came at 2500 ms, waitMs is 1500
        // and the warning fires.
        val waitMs = System.currentTimeMillis() - lockWaitStart
        if (waitMs > 1000) {
            Log.w("SyncManager", "LOCK slow acquire noteId=${noteId.take(8)} caller=syncPdf waitMs=$waitMs")
        }
        SyncManager.lockHolders[noteId] = "syncPdf"
        try {
            val user = SupabaseManager.client.auth.currentUserOrNull()
            // With no signed-in user, nothing is uploaded.
            if (user != null) {
                SyncManager.uploadPdfInternal(context, noteId, user.id)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops; other failures are only
            // logged.
            if (e is CancellationException) throw e
            Log.e("SyncManager", "PDF upload failed for note $noteId", e)
        } finally {
            // This runs on success, failure and cancellation alike, so the entry is cleared before
            // the lock is released.
            SyncManager.lockHolders.remove(noteId)
        }
    }
}
