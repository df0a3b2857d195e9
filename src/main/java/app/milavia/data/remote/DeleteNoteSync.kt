/*
 * Deletes a note's server copy under a caller-supplied mutex: the PDF, the versioned and plain
 * thumbnail and stroke files, then the notes row. While the lock is held, SyncManager.lockHolders
 * maps the note id to "deleteNote", and every exit path removes that entry. Errors other than
 * cancellation are logged and rethrown.
 */
package app.milavia.data.remote

import android.util.Log
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

internal suspend fun deleteNoteSync(
    mutex: Mutex,
    lockWaitStart: Long,
    noteId: String,
    strokeVersion: Int
) {
    mutex.withLock {
        // lockWaitStart must be a currentTimeMillis value read before waiting. For example, a
        // start at 5000 and acquiring at 6200 gives 1200, which logs a warning.
        val lockWaitMs = System.currentTimeMillis() - lockWaitStart
        if (lockWaitMs > 1000) Log.w("SyncManager", "LOCK slow acquire noteId=${noteId.take(8)} caller=deleteNote waitMs=$lockWaitMs")
        SyncManager.lockHolders[noteId] = "deleteNote"
        try {
            val client = SupabaseManager.client
            // With no signed-in user, nothing is deleted and the call returns normally. The
            // finally block still clears the holder entry.
            val userId = client.auth.currentUserOrNull()?.id ?: return
            // Unlike the thumbnail and stroke deletes, a failure here skips the notes row delete
            // and reaches the caller.
            client.storage.from("pdfs").delete("$userId/$noteId.pdf")
            // Thumbnail and stroke files may be missing; failures to delete them are ignored
            if (strokeVersion > 0) {
                try {
                    client.storage.from("thumbnails").delete("$userId/$noteId.$strokeVersion.webp")
                } catch (e: Exception) {
                }
                try {
                    client.storage.from("strokes").delete("$userId/$noteId.$strokeVersion.json")
                } catch (e: Exception) {
                }
            }
            try {
                client.storage.from("thumbnails").delete("$userId/$noteId.webp")
            } catch (e: Exception) {
            }
            try {
                client.storage.from("strokes").delete("$userId/$noteId.json")
            } catch (e: Exception) {
            }
            client.from("notes").delete {
                filter { eq("id", noteId) }
            }
            Log.d("SyncManager", "Deleted note $noteId from server")
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.e("SyncManager", "Remote delete failed for note $noteId", e)
            throw e
        } finally {
            SyncManager.lockHolders.remove(noteId)
        }
    }
}
