/*
 * Pushes one note's strokes to the backend while holding that note's mutex. It picks a version
 * above the remote one and uploads the strokes JSON with up to five attempts. It then optionally
 * uploads a thumbnail, updates the remote notes row and marks the local note synced.
 * SyncManager.lockHolders records which caller holds each note's lock, and the finally block
 * clears that entry. A failed strokes upload leaves the local note PENDING_UPDATE; other failures
 * are logged and swallowed, except cancellation, which is rethrown.
 */
package app.milavia.data.remote

import android.util.Log
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.remote.dto.RemoteNote
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Uploads strokes JSON + thumbnail to Supabase Storage, pushes metadata to Postgres,
 * then records the sync state on the local note.
 */
internal suspend fun syncStrokesAndThumbnail(
    mutex: Mutex,
    lockStartTime: Long,
    noteId: String,
    strokeVersion: Int,
    strokesJson: String,
    noteDao: NoteDao,
    thumbnailFile: File?,
    operationStartTime: Long
) {
    mutex.withLock {
        // lockStartTime is taken before waiting on the mutex, so this is the wait time. The
        // previous holder is read from lockHolders here, before it is overwritten below.
        val lockWaitDuration = System.currentTimeMillis() - lockStartTime
        if (lockWaitDuration > 1000) {
            val shortId = noteId.take(8)
            val currentCaller = SyncManager.lockHolders[noteId]
            Log.w("SyncManager", "LOCK slow acquire noteId=$shortId caller=syncStrokesAndThumbnail waitMs=$lockWaitDuration holder_was=${currentCaller ?: "none"}")
        }
        SyncManager.lockHolders[noteId] = "syncStrokesAndThumbnail"
        try {
            val supabase = SupabaseManager.client
            val user = supabase.auth.currentUserOrNull()
            SyncLogger.logAuthState(user?.id)
            // With no signed-in user nothing is uploaded and the local note is untouched; the
            // finally block still runs because withLock is inline and the return leaves through
            // it.
            if (user == null) return

            var version = strokeVersion
            val userId = user.id

            try {
                val existing = supabase.from("notes")
                    .select { filter { eq("id", noteId) } }
                    .decodeList<RemoteNote>()
                val remoteVersion = existing.firstOrNull()?.strokeVersion ?: 0
                // Local 3 and remote 3 gives 4; local 5 and remote 2 stays 5; no remote row counts
                // as 0. If the fetch throws, the local version is used unchanged.
                if (remoteVersion >= version) version = remoteVersion + 1
            } catch (e: Exception) {
                Log.w("SyncManager", "Could not fetch remote version, using local: $version", e)
            }

            // A strokes payload that cannot be parsed is still uploaded; the count is only logged.
            val strokeCount = try {
                StrokeSyncSerializer.deserialize(strokesJson)?.strokes?.size ?: -1
            } catch (e: Exception) {
                -1
            }

            val strokeBytes = strokesJson.toByteArray(Charsets.UTF_8)
            Log.d("strokecount", "UPLOAD started noteId=${noteId.take(8)} strokes=$strokeCount v=$version bytes=${strokeBytes.size}")

            var uploaded = false
            for (attempt in 1..5) {
                // The path is rebuilt on every attempt because a non-auth failure bumps the
                // version, so a retry writes a new object name, e.g. uid/note.4.json, then
                // uid/note.5.json.
                val path = "$userId/$noteId.$version.json"
                val startTime = System.currentTimeMillis()
                try {
                    supabase.storage.from("strokes").upload(path, strokeBytes) {
                        contentType = ContentType.Application.Json
                    }
                    val duration = System.currentTimeMillis() - startTime
                    Log.d("strokecount", "UPLOAD ok noteId=${noteId.take(8)} path=$path (attempt $attempt)")
                    SyncLogger.logNetworkOperation("upload_strokes", path, strokeBytes.size, duration, true)
                    uploaded = true
                    break
                } catch (e: Exception) {
                    val duration = System.currentTimeMillis() - startTime
                    Log.e("strokecount", "UPLOAD error noteId=${noteId.take(8)} path=$path (attempt $attempt): ${e::class.simpleName}: ${e.message}")
                    SyncLogger.logNetworkOperation("upload_strokes", path, strokeBytes.size, duration, false, e)
                    val errMsg = e.message ?: ""
                    // && binds tighter than ||, so this matches "JWT expired", or a message
                    // containing both "exp" and "claim". Auth errors keep the version and refresh
                    // the session; any other error moves to the next version.
                    if (errMsg.contains("JWT expired", ignoreCase = true) ||
                        errMsg.contains("exp", ignoreCase = true) &&
                        errMsg.contains("claim", ignoreCase = true)
                    ) {
                        Log.w("SyncManager", "Auth error on upload, refreshing session before retry")
                        SyncManager.refreshSessionIfNeeded()
                    } else {
                        version++
                    }
                    // The wait grows linearly: 500, 1000, up to 2500 ms. It also runs after the
                    // fifth failed attempt.
                    delay(500L * attempt)
                }
            }

            if (!uploaded) {
                Log.e("strokecount", "UPLOAD FAILED noteId=${noteId.take(8)} after 5 attempts")
                // If the note no longer exists locally, nothing is marked.
                val failedNote = noteDao.getById(noteId)
                if (failedNote != null) {
                    noteDao.update(failedNote.copy(syncStatus = "PENDING_UPDATE"))
                    Log.d("SyncManager", "Marked $noteId as PENDING_UPDATE for retry")
                }
                return
            }

            var thumbnailPath: String? = null
            // The thumbnail upload has no retry. If it throws, the outer catch logs the error and
            // neither the remote row nor the local note is updated, although the strokes object
            // already exists.
            if (thumbnailFile != null && thumbnailFile.exists()) {
                val path = "$userId/$noteId.$version.webp"
                supabase.storage.from("thumbnails").upload(path, thumbnailFile.readBytes()) {
                    contentType = ContentType("image", "webp")
                }
                thumbnailPath = path
            }

            // The note is re-read after the uploads so that the copy below starts from its current
            // fields. If the note was deleted meanwhile, the remote row is left as it was.
            val note = noteDao.getById(noteId) ?: return

            val now = Instant.now()
            val nowMillis = now.toEpochMilli()
            Log.d(
                "BgSync",
                "PUSH noteId=${noteId.take(8)} hasPdf=${note.hasPdfBackground != 0} pageBg=${note.pageBackgrounds.take(120)}",
            )
            // The update matches by id only, so no row is created here when none exists. The local
            // int flag is sent as a boolean. thumbnail_path is only set when a thumbnail was
            // uploaded, so an existing path is otherwise kept.
            supabase.from("notes").update({
                set("updated_at", now.toString())
                set("stroke_version", version)
                set("has_pdf_background", note.hasPdfBackground != 0)
                if (thumbnailPath != null) set("thumbnail_path", thumbnailPath)
            }) { filter { eq("id", noteId) } }

            // Storing the final version locally makes the next call start from it.
            noteDao.update(
                note.copy(
                    syncStatus = "SYNCED",
                    lastSyncedAt = nowMillis,
                    strokeVersion = version,
                ),
            )

            Log.d("strokecount", "UPLOAD completed noteId=${noteId.take(8)} strokes=$strokeCount v=$version")
            Log.d("SyncManager", "Synced strokes v$version for $noteId")
            val operationDuration = System.currentTimeMillis() - operationStartTime
            SyncLogger.logOperationComplete("syncStrokesAndThumbnail", noteId, operationDuration, mapOf("strokeVersion" to version, "strokeCount" to strokeCount))
        } catch (e: Exception) {
            // Let cancellation propagate.
            if (e is CancellationException) throw e
            val operationDuration = System.currentTimeMillis() - operationStartTime
            Log.e("SyncManager", "Stroke sync failed for $noteId", e)
            // The reported strokeVersion is the argument, not the possibly bumped version.
            SyncLogger.logOperationError("syncStrokesAndThumbnail", noteId, e, mapOf("duration_ms" to operationDuration, "strokeVersion" to strokeVersion))
        } finally {
            // This runs on every exit, including the early returns above.
            SyncManager.lockHolders.remove(noteId)
            val duration = System.currentTimeMillis() - lockStartTime
            SyncLogger.logMutexUnlock(noteId, "syncStrokesAndThumbnail", duration)
        }
    }
}
