/*
 * Starts one child coroutine per new remote note in the receiver scope and returns without waiting
 * for them. Concurrency is limited inside downloadRemoteNote, and every child shares dlDone, so
 * progress counts across all of them.
 */
package app.milavia.data.remote

import android.content.Context

import app.milavia.data.db.NoteDao
import app.milavia.data.remote.dto.RemoteNote

import io.github.jan.supabase.SupabaseClient

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchRemoteNoteDownloads(
    newRemotes: List<RemoteNote>,
    noteDao: NoteDao,
    client: SupabaseClient,
    userId: String,
    context: Context,
    onProgress: ((String) -> Unit)?,
    dlDone: AtomicInteger,
    dlTotal: Int,
) {
    for (remote in newRemotes) {
        launch { downloadRemoteNote(remote, noteDao, client, userId, context, onProgress, dlDone, dlTotal) }
    }
}
