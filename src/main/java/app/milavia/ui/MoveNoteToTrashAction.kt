/*
 * A callable that starts moving one note to the trash: it marks the note as being deleted, then
 * runs moveNoteToTrash on the IO dispatcher in the given scope.
 */
package app.milavia.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class MoveNoteToTrashAction(
    private val note: Note,
    private val scope: CoroutineScope,
    private val deletingNoteId: MutableState<String?>,
    private val noteDao: NoteDao,
    private val context: Context,
    private val isInTrash: Boolean,
    private val currentFolderPath: MutableState<String>,
    private val notes: MutableState<List<Note>>,
    private val allFolderPaths: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // This is set synchronously before the coroutine starts. It stays set until
        // moveNoteToTrashFinished clears it on the main thread.
        deletingNoteId.value = note.id
        scope.launch(Dispatchers.IO) {
            moveNoteToTrash(
                note,
                noteDao,
                context,
                deletingNoteId,
                scope,
                isInTrash,
                currentFolderPath,
                notes,
                allFolderPaths,
            )
        }
    }
}
