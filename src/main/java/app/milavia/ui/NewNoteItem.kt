/*
 * Grid tile that, when tapped, launches a coroutine to insert an empty note into the current
 * folder, seeded with the last chosen background settings, and then hands the new note's id to
 * onNewNote.
 */
package app.milavia.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.milavia.data.Preferences
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyGridItemScope.NewNoteItem(
    currentFolderPath: MutableState<String>,
    noteDao: NoteDao,
    onNewNote: (String) -> Unit,
    scope: CoroutineScope,
) {
    // Remembered so the lambda is rebuilt only when a key changes; the folder is read through
    // .value at tap time, so switching folders still takes effect.
    val onClick: () -> Unit =
        remember(scope, currentFolderPath, noteDao, onNewNote) {
            {
                scope.launch {
                    val note =
                        Note(
                            folderPath = currentFolderPath.value,
                            bgType = Preferences.lastBgType,
                            bgSpacingLevel = Preferences.lastBgSpacingLevel,
                            bgShowDate = if (Preferences.lastBgShowDate) 1 else 0,
                        )
                    noteDao.insert(note)
                    // Called only after insert returns, so the id passed on belongs to a stored
                    // note.
                    onNewNote(note.id)
                }
            }
        }
    NewNoteCard(onClick = onClick)
}
