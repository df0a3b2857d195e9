/*
 * Turns a remote note record into a local Note row, then downloads that note along with its
 * thumbnail. downloadRemoteNote inserts the row first and only then fetches the thumbnail. It
 * writes the thumbnail under filesDir/thumbnails and updates the row with the file path. A
 * thumbnail failure is logged and leaves the row in place. A semaphore shared through SyncManager
 * limits how many downloads run at once.
 */
package app.milavia.data.remote

import android.content.Context
import android.util.Log

import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.remote.dto.RemoteNote

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.storage

import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger

/** The local row for a remote note, marked SYNCED at its remote version. */
fun RemoteNote.toNote(): Note {
    // An unparseable timestamp falls back to the current time instead of failing the conversion.
    val createdAtMs = try {
        Instant.parse(createdAt).toEpochMilli()
    } catch (_: Exception) {
        System.currentTimeMillis()
    }
    val updatedAtMs = try {
        Instant.parse(updatedAt).toEpochMilli()
    } catch (_: Exception) {
        System.currentTimeMillis()
    }
    return Note(
        id = id,
        title = title,
        createdAt = createdAtMs,
        updatedAt = updatedAtMs,
        folderPath = folderPath,
        syncStatus = "SYNCED",
        lastSyncedAt = updatedAtMs,
        strokeVersion = strokeVersion,
        hasPdfBackground = if (hasPdfBackground) 1 else 0,
        pageBackgrounds = pageBackgrounds ?: "",
        canvasWidth = canvasWidth ?: 0,
        canvasHeight = canvasHeight ?: 0,
    )
}

/** Downloads a single remote note and its thumbnail, creating the corresponding
 *  local database row and reporting progress through [onProgress]. */
internal suspend fun downloadRemoteNote(
    remote: RemoteNote,
    noteDao: NoteDao,
    client: SupabaseClient,
    userId: String,
    context: Context,
    onProgress: ((String) -> Unit)?,
    dlDone: AtomicInteger,
    dlTotal: Int,
) {
    // Acquired before the try, so the finally block only releases a permit that this call actually
    // holds.
    SyncManager.downloadSemaphore.acquire()
    try {
        val note = remote.toNote()
        // The row is inserted before the thumbnail fetch so the note exists even if the thumbnail
        // fails.
        noteDao.insert(note)
        Log.d("SyncManager", "Created local note from remote: ${remote.id}")

        try {
            // Try the versioned thumbnail first, then the unversioned one.
            val data = try {
                client.storage.from("thumbnails")
                    .downloadAuthenticated("$userId/${remote.id}.${remote.strokeVersion}.webp")
            } catch (_: Exception) {
                client.storage.from("thumbnails").downloadAuthenticated("$userId/${remote.id}.webp")
            }
            val dir = File(context.filesDir, "thumbnails")
            if (!dir.exists()) dir.mkdirs()
            // The local file name leaves out strokeVersion, so a newer thumbnail overwrites the
            // older file.
            val file = File(dir, "${remote.id}.webp")
            file.writeBytes(data)
            noteDao.update(note.copy(thumbnailPath = file.absolutePath))
            Log.d("SyncManager", "Downloaded thumbnail for ${remote.id}")
        } catch (e: Exception) {
            Log.w("SyncManager", "Thumbnail download failed for ${remote.id}", e)
        }
        // Counts every finished note, with or without a thumbnail; with dlTotal 5, the third
        // completion reports "3/5".
        onProgress?.invoke("Downloading ${dlDone.incrementAndGet()}/${dlTotal} notes...")
    } finally {
        SyncManager.downloadSemaphore.release()
    }
}
