/*
 * Moves one note to a chosen folder path, saves the change locally and through SyncManager, then
 * on the main thread clears the move target and reloads the lists.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.remote.SyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun moveNoteToFolder(noteDao: NoteDao, note: Note, targetPath: String, moveNoteTarget: MutableState<Note?>, scope: CoroutineScope, isInTrash: Boolean, currentFolderPath: MutableState<String>, notes: MutableState<List<Note>>, allFolderPaths: MutableState<List<String>>) {
    // targetPath is stored unchanged, and the local update finishes before the sync call starts.
    noteDao.updateFolderPath(note.id, targetPath); SyncManager.syncFolderPath(note.id, targetPath)
    // The move target is cleared before refreshData, which reloads notes and folder paths.
    withContext(Dispatchers.Main) { moveNoteTarget.value = null; refreshData(scope, isInTrash, noteDao, currentFolderPath, notes, allFolderPaths) }
}
