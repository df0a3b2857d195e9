/*
 * Runs one sync pass and drives the shared state that SyncStatus shows. It raises the syncing flag
 * and text, does the local sync on the IO dispatcher, then refreshes the data. Last, it records a
 * timestamp and holds a done flag for 1.5 seconds.
 */
package app.milavia.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun syncNotes(
    isSyncing: MutableState<Boolean>,
    syncStatusText: MutableState<String>,
    context: Context,
    noteDao: NoteDao,
    strokeDao: StrokeDao,
    scope: CoroutineScope,
    isInTrash: Boolean,
    currentFolderPath: MutableState<String>,
    notes: MutableState<List<Note>>,
    allFolderPaths: MutableState<List<String>>,
    lastSyncTime: MutableState<Long>,
    syncDone: MutableState<Boolean>,
) {
    isSyncing.value = true
    syncStatusText.value = "Syncing"
    withContext(Dispatchers.IO) {
        syncLocalNotes(context, noteDao, strokeDao, syncStatusText)
    }
    // Runs only after the IO block returns, so the reload starts once the local sync has finished.
    refreshData(scope, isInTrash, noteDao, currentFolderPath, notes, allFolderPaths)
    isSyncing.value = false
    lastSyncTime.value = System.currentTimeMillis()
    syncDone.value = true
    // Show the "done" state briefly before returning to the idle state
    delay(1500)
    syncDone.value = false
}
