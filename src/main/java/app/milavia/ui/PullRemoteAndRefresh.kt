/*
 * Handles a realtime database change by pulling all remote changes into the local note and stroke
 * tables on the IO dispatcher, then rebuilding UI state. The pull must finish before refreshData
 * runs, or the screen would show data from before the change.
 */
package app.milavia.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.data.remote.SyncManager

import io.github.jan.supabase.realtime.PostgresAction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Any realtime change triggers a full pull; the action itself is not inspected.
internal suspend fun pullRemoteAndRefresh(
    action: PostgresAction,
    context: Context,
    noteDao: NoteDao,
    strokeDao: StrokeDao,
    scope: CoroutineScope,
    isInTrash: Boolean,
    currentFolderPath: MutableState<String>,
    notes: MutableState<List<Note>>,
    allFolderPaths: MutableState<List<String>>
) {
    withContext(Dispatchers.IO) {
        SyncManager.pullRemoteChanges(context, noteDao, strokeDao)
    }
    // Runs back on the caller's dispatcher once withContext returns.
    refreshData(scope, isInTrash, noteDao, currentFolderPath, notes, allFolderPaths)
}
