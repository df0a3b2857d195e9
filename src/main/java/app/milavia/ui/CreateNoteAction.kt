/*
 * Inserts a new note into the currently selected folder and then passes its id to onNewNote.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import kotlinx.coroutines.CoroutineScope

internal class CreateNoteAction(
    private val noteDao: NoteDao,
    private val onNewNote: (String) -> Unit,
    private val currentFolderPath: MutableState<String>,
) {

    suspend operator fun invoke(scope: CoroutineScope) = with(scope) {
        val note = Note(folderPath = currentFolderPath.value)
        noteDao.insert(note)
        // This runs only after insert returns, so the id it hands on belongs to a note that has
        // already been inserted.
        onNewNote(note.id)
    }
}
