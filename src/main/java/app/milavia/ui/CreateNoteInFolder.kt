package app.milavia.ui

import androidx.compose.runtime.MutableState

import app.milavia.data.Preferences
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao

import kotlinx.coroutines.CoroutineScope

// Coroutine block that inserts an empty note into the current folder and then opens it. Like the
// new-note tile (NewNoteItem), the note starts with the last background chosen.
internal fun createNoteInFolder(
    noteDao: NoteDao,
    currentFolderPath: MutableState<String>,
    onNewNote: (String) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    val note = Note(
        folderPath = currentFolderPath.value,
        bgType = Preferences.lastBgType,
        bgSpacingLevel = Preferences.lastBgSpacingLevel,
        bgShowDate = if (Preferences.lastBgShowDate) 1 else 0,
    )
    noteDao.insert(note)
    onNewNote(note.id)
}
