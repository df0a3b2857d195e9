/*
 * Runs SyncManager's full local sync over the note and stroke DAOs. Each progress message is
 * written into a Compose string, so the UI can show the current sync status.
 */
package app.milavia.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.data.remote.SyncManager

internal suspend fun syncLocalNotes(
    context: Context,
    noteDao: NoteDao,
    strokeDao: StrokeDao,
    syncStatusText: MutableState<String>
) {
    SyncManager.syncAllLocal(context, noteDao, strokeDao, onProgress = { syncStatusText.value = it })
}
