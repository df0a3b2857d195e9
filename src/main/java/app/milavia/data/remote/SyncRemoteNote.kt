package app.milavia.data.remote

import android.content.Context
import android.util.Log

import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.db.Stroke
import app.milavia.data.db.StrokeDao
import app.milavia.data.db.StrokePointConverter
import app.milavia.data.remote.dto.RemoteNote

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.storage

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Downloads the strokes file of the remote note's version and puts its strokes in place of the
 * local ones. Returns the file's contents, or null when there is no readable file.
 */
internal suspend fun downloadRemoteStrokes(
    remote: RemoteNote,
    strokeDao: StrokeDao,
    client: SupabaseClient,
    userId: String
): StrokeSyncSerializer.Envelope? {
    val bytes = client.storage.from("strokes").downloadAuthenticated("$userId/${remote.id}.${remote.strokeVersion}.json")
    val envelope = StrokeSyncSerializer.deserialize(String(bytes, Charsets.UTF_8)) ?: return null
    strokeDao.deleteByNoteId(remote.id)
    strokeDao.insertAll(StrokeSyncSerializer.toInMemoryStrokes(envelope).map {
        Stroke(
            noteId = remote.id,
            points = StrokePointConverter.toJson(it.points),
            strokeWidth = it.strokeWidth,
            color = it.color,
            penStyle = it.penStyle.name,
            syncStatus = "SYNCED"
        )
    })
    return envelope
}

/**
 * Brings a synced local note up to its remote copy: when the remote strokes are newer, or a
 * download is forced, they replace the local strokes and the row takes the remote metadata.
 */
internal suspend fun syncRemoteNote(
    remote: RemoteNote,
    localNote: Note,
    noteDao: NoteDao,
    context: Context,
    forceDownload: Boolean,
    strokeDao: StrokeDao,
    userId: String,
    client: SupabaseClient,
    onProgress: ((String) -> Unit)?,
    checkDone: AtomicInteger,
    checkTotal: Int
) {
    try {
        if (forceDownload || remote.strokeVersion > localNote.strokeVersion) {
            val envelope = downloadRemoteStrokes(remote, strokeDao, client, userId)
            noteDao.update(remote.toNote().copy(
                thumbnailPath = localNote.thumbnailPath,
                pageBackgrounds = envelope?.pageBackgrounds ?: remote.pageBackgrounds ?: localNote.pageBackgrounds,
                canvasWidth = envelope?.canvasWidth ?: localNote.canvasWidth,
                canvasHeight = envelope?.canvasHeight ?: localNote.canvasHeight
            ))
            Log.d("SyncManager", "Pulled v${remote.strokeVersion} of ${remote.id}")
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Log.w("SyncManager", "Pull failed for ${remote.id}", e)
    }
    onProgress?.invoke("Checking ${checkDone.incrementAndGet()}/$checkTotal notes...")
}
