/*
 * Click handler that moves a trashed note back out of the trash. On an IO coroutine it derives the
 * restored path with FolderUtils.fromTrashPath, writes it to the local database, passes it to
 * SyncManager, and then switches to Main to call refreshData for the notes and folder lists.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState

import app.milavia.data.FolderUtils
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.remote.SyncManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RestoreNoteAction(
    private val scope: CoroutineScope,
    private val note: Note,
    private val noteDao: NoteDao,
    private val isInTrash: Boolean,
    private val currentFolderPath: MutableState<String>,
    private val notes: MutableState<List<Note>>,
    private val allFolderPaths: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            val restored = FolderUtils.fromTrashPath(note.folderPath)
            // The local write comes before sync, so the database already holds the restored path
            // if syncing throws.
            noteDao.updateFolderPath(note.id, restored)
            SyncManager.syncFolderPath(note.id, restored)
            withContext(Dispatchers.Main) {
                refreshData(scope, isInTrash, noteDao, currentFolderPath, notes, allFolderPaths)
            }
        }
    }
}
