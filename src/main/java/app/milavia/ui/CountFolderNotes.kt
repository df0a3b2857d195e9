/*
 * Counts the notes the DAO returns for a folder path and writes the count into Compose state.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState
import app.milavia.data.db.NoteDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun countFolderNotes(noteDao: NoteDao, folderPath: String, noteCount: MutableState<Int>) {
    val count = noteDao.getByFolderPrefix(folderPath).size
    // The query runs in the caller's context; only the state write switches to the main thread.
    withContext(Dispatchers.Main) {
        noteCount.value = count
    }
}
