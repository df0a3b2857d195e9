package app.milavia.ui

import androidx.compose.runtime.MutableState

import app.milavia.data.FolderUtils
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reloads the notes of the open folder (every trashed note in the trash) and all folder paths, on
 * IO, then hands both to the list state on Main. Returns at once; the work runs on [scope].
 */
internal fun refreshData(
    scope: CoroutineScope,
    isInTrash: Boolean,
    noteDao: NoteDao,
    currentFolderPath: MutableState<String>,
    notes: MutableState<List<Note>>,
    allFolderPaths: MutableState<List<String>>,
) {
    scope.launch(Dispatchers.Main) {
        val (folderNotes, paths) = withContext(Dispatchers.IO) {
            val folderNotes = if (isInTrash) {
                noteDao.getByFolderPrefix(FolderUtils.TRASH_FOLDER)
            } else {
                noteDao.getByFolder(currentFolderPath.value)
            }
            folderNotes to noteDao.getAllFolderPaths()
        }
        applyRefreshedData(folderNotes, paths, notes, allFolderPaths)
    }
}
