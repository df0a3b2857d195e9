/*
 * Uploads one local note to Supabase while holding the caller's mutex: the PDF first, then the
 * thumbnail and the strokes JSON to storage buckets, then an upsert of the note's row, and last it
 * marks the local row synced. Storage object paths combine user id, note id and strokeVersion, so
 * each version gets its own object. Any exception other than cancellation is logged and swallowed,
 * which leaves the local sync status as it was.
 */
package app.milavia.data.remote

import android.content.Context
import android.util.Log

import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.data.db.StrokePointConverter
import app.milavia.data.remote.dto.RemoteNote
import app.milavia.editor.InMemoryStroke
import app.milavia.editor.PenStyle

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType

import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

// Syncs one note under its lock: logs slow lock acquisitions and records the lock holder while running.
internal suspend fun syncNoteLocked(
    mutex: kotlinx.coroutines.sync.Mutex, lockWaitStart: Long,
    noteId: String, noteDao: NoteDao, context: Context, strokeDao: StrokeDao?
) {
    mutex.withLock {
        // lockWaitStart comes from the caller before it waits, so queueing time counts: a start of
        // 10,000 and acquisition at 11,500 gives 1,500 and a warning.
        val waitMs = System.currentTimeMillis() - lockWaitStart
        if (waitMs > 1000) Log.w("SyncManager", "LOCK slow acquire noteId=${noteId.take(8)} caller=syncNote waitMs=$waitMs")
        SyncManager.lockHolders[noteId] = "syncNote"
        try {
            val client = SupabaseManager.client
            // A return here still runs the finally block, so the holder entry is cleared; without
            // a signed-in user or a stored note nothing is uploaded.
            val userId = client.auth.currentUserOrNull()?.id ?: return

            val note = noteDao.getById(noteId) ?: return

            // Upload PDF first
            SyncManager.uploadPdfInternal(context, noteId, userId)

            // Upload thumbnail if exists
            val thumbFile = note.thumbnailPath?.let { File(it) }
            val remoteThumbnailPath = if (thumbFile != null && thumbFile.exists()) {
                // For user u, note n and strokeVersion 3 this gives "u/n.3.webp". A missing file
                // leaves the remote thumbnailPath null.
                val path = "$userId/$noteId.${note.strokeVersion}.webp"
                client.storage.from("thumbnails").upload(path, thumbFile.readBytes()) {
                    contentType = ContentType("image", "webp")
                }
                path
            } else {
                null
            }

            // Upload strokes JSON
            if (strokeDao != null) {
                val strokes = strokeDao.getByNoteId(noteId)
                Log.d("strokecount", "UPLOAD started (syncNote) noteId=${noteId.take(8)} strokes=${strokes.size} v=${note.strokeVersion}")
                // With no strokes no JSON is uploaded, yet the metadata row is still upserted with
                // the current strokeVersion.
                if (strokes.isNotEmpty()) {
                    // An unrecognised penStyle name falls back to BALLPEN instead of failing the
                    // whole sync.
                    val memoryStrokes = strokes.map { s ->
                        InMemoryStroke(
                            id = s.id,
                            points = StrokePointConverter.fromJson(s.points).toMutableList(),
                            strokeWidth = s.strokeWidth,
                            color = s.color,
                            penStyle = try { PenStyle.valueOf(s.penStyle) } catch (_: Exception) { PenStyle.BALLPEN }
                        )
                    }
                    // The page count is derived from the strokes and the canvas height, so the
                    // serialized output matches the canvas dimensions.
                    val json = StrokeSyncSerializer.serialize(
                        memoryStrokes, note.pageBackgrounds,
                        pageCount = StrokeSyncSerializer.pageCount(memoryStrokes, note.canvasHeight),
                        canvasWidth = note.canvasWidth,
                        canvasHeight = note.canvasHeight
                    )
                    val path = "$userId/$noteId.${note.strokeVersion}.json"
                    client.storage.from("strokes").upload(path, json.toByteArray()) {
                        contentType = ContentType.Application.Json
                    }
                }
            }

            // Upsert metadata
            val now = Instant.now()
            // createdAt comes from the local epoch millis, while updatedAt and lastSyncedAt share
            // one instant.
            client.from("notes").upsert(
                listOf(RemoteNote(
                    id = noteId,
                    userId = userId,
                    title = note.title,
                    folderPath = note.folderPath,
                    thumbnailPath = remoteThumbnailPath,
                    createdAt = Instant.ofEpochMilli(note.createdAt).toString(),
                    updatedAt = now.toString(),
                    strokeVersion = note.strokeVersion,
                    hasPdfBackground = note.hasPdfBackground != 0
                ))
            )

            // This is reached only after every upload and the upsert have succeeded.
            noteDao.update(note.copy(syncStatus = "SYNCED", lastSyncedAt = now.toEpochMilli()))
            // -1 in the log means no StrokeDao was supplied.
            val dbStrokeCount = strokeDao?.getByNoteId(noteId)?.size ?: -1
            Log.d("strokecount", "UPLOAD completed (syncNote) noteId=${noteId.take(8)} dbStrokes=$dbStrokeCount v=${note.strokeVersion}")
            Log.d("SyncManager", "Synced note $noteId")
        } catch (e: Exception) {
            // Cancellation is rethrown so that it propagates instead of being logged as a sync
            // failure.
            if (e is CancellationException) throw e
            Log.e("SyncManager", "Sync failed for note $noteId", e)
        } finally {
            // This runs on every exit path, including the early returns and the rethrown
            // cancellation.
            SyncManager.lockHolders.remove(noteId)
        }
    }
}
