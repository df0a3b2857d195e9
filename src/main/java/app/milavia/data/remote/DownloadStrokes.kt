/*
 * Fetches a note's stroke JSON from the "strokes" storage bucket while holding a caller-supplied
 * mutex. It tries the versioned object first and falls back to the unversioned one. The caller
 * records lockWaitStart before calling so that slow lock acquisition can be logged. lockHolders
 * maps the noteId to this function while the lock is held. Returns null when no user is signed in
 * or both downloads fail.
 */
package app.milavia.data.remote

import android.util.Log

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.storage.storage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Downloads the stroke JSON of a note version while holding the given mutex.
 * Falls back to the legacy unversioned path if the versioned download fails.
 */
internal suspend fun downloadStrokes(
    mutex: Mutex,
    lockWaitStart: Long,
    noteId: String,
    strokeVersion: Int
): String? {
    return mutex.withLock {
        // The wait is measured from the caller's timestamp, so it covers time blocked on the
        // mutex; e.g. a start of 10000 and acquisition at 11500 gives 1500 and a warning.
        val waitMs = System.currentTimeMillis() - lockWaitStart
        if (waitMs > 1000L) Log.w("SyncManager", "LOCK slow acquire noteId=${noteId.take(8)} caller=downloadStrokes waitMs=$waitMs")
        // Cleared in the finally below, so the entry is removed even on an early null return or an
        // exception.
        SyncManager.lockHolders[noteId] = "downloadStrokes"
        try {
            try {
                val client = SupabaseManager.client
                val userId = client.auth.currentUserOrNull()?.id ?: return@withLock null
                // e.g. user u1, note n, version 3 gives "u1/n.3.json".
                val path = "$userId/$noteId.$strokeVersion.json"
                Log.d("strokecount", "DOWNLOAD path=$path")
                val bytes = client.storage.from("strokes").downloadAuthenticated(path)
                String(bytes)
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of attempting
                // the legacy path.
                if (e is CancellationException) throw e
                Log.w("SyncManager", "Stroke download failed for $noteId v$strokeVersion", e)
                try {
                    val client = SupabaseManager.client
                    // If no user is signed in now, null is returned without trying the legacy
                    // path.
                    val userId = client.auth.currentUserOrNull()?.id ?: return@withLock null
                    val legacyPath = "$userId/$noteId.json"
                    Log.d("strokecount", "DOWNLOAD fallback legacy path=$legacyPath")
                    val bytes = client.storage.from("strokes").downloadAuthenticated(legacyPath)
                    String(bytes)
                } catch (e2: Exception) {
                    if (e2 is CancellationException) throw e2
                    Log.w("SyncManager", "Stroke download (legacy) also failed for $noteId", e2)
                    null
                }
            }
        } finally {
            SyncManager.lockHolders.remove(noteId)
        }
    }
}
