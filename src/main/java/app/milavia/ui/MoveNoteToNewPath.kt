/*
 * Gives one note a new folder path in the database and through SyncManager, then on the main
 * thread resets the move target and refreshes the displayed notes and folders.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.remote.SyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun moveNoteToNewPath(noteDao: NoteDao, note: Note, newPath: String, moveNoteTarget: MutableState<Note?>, scope: CoroutineScope, isInTrash: Boolean, currentFolderPath: MutableState<String>, notes: MutableState<List<Note>>, allFolderPaths: MutableState<List<String>>) {
    // newPath is saved as given, with the database write first and then the sync call.
    noteDao.updateFolderPath(note.id, newPath); SyncManager.syncFolderPath(note.id, newPath)
    // Compose state is changed only here, after the switch to the main thread.
    withContext(Dispatchers.Main) { moveNoteTarget.value = null; refreshData(scope, isInTrash, noteDao, currentFolderPath, notes, allFolderPaths) }
}
