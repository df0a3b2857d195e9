/*
 * Reconciles synced local notes against remote notes keyed by id. A note absent from the map has
 * its thumbnail, PDF files and database row deleted, and it counts toward progress immediately.
 * Every other note gets a child coroutine in the receiver scope running syncRemoteNote, which is
 * passed the same counter and total for progress. The function returns once all launches are
 * issued; it does not wait for them unless the enclosing scope does.
 */
package app.milavia.data.remote

import android.content.Context
import android.util.Log

import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.data.remote.dto.RemoteNote
import app.milavia.export.ThumbnailGenerator

import io.github.jan.supabase.SupabaseClient

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * For each synced local note: delete it locally if it is gone from remote,
 * otherwise launch a parallel sync against its remote copy.
 */
internal suspend fun CoroutineScope.pullRemoteChanges(
    syncedNotes: List<Note>,
    remoteById: Map<String, RemoteNote>,
    context: Context,
    noteDao: NoteDao,
    onProgress: ((String) -> Unit)?,
    checkDone: AtomicInteger,
    checkTotal: Int,
    forceDownload: Boolean,
    strokeDao: StrokeDao,
    userId: String,
    client: SupabaseClient
) {
    for (localNote in syncedNotes) {
        val remote = remoteById[localNote.id]
        // Absence from remoteById is treated as a remote deletion, so the map must hold every
        // remote note or notes will be deleted locally.
        if (remote == null) {
            ThumbnailGenerator.delete(context, localNote.id)
            File(context.filesDir, "pdfs/${localNote.id}.pdf").delete()
            File(context.filesDir, "exports/${localNote.id}.pdf").delete()
            noteDao.deleteById(localNote.id)
            Log.d("SyncManager", "Deleted locally (remote gone): ${localNote.id}")
            // The counter is shared with the launched syncs; e.g. with a total of 10 and 3 done,
            // this shows "Checking 4/10 notes...".
            onProgress?.invoke("Checking ${checkDone.incrementAndGet()}/$checkTotal notes...")
            continue
        }
        // Each remote-backed note syncs concurrently in its own coroutine.
        launch {
            syncRemoteNote(remote, localNote, noteDao, context, forceDownload, strokeDao, userId, client, onProgress, checkDone, checkTotal)
        }
    }
}
