/*
 * The last step after a note has moved to the trash: it clears the pending-deletion id, shows a
 * short confirmation toast and reloads notes and folder paths through refreshData.
 */
package app.milavia.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import kotlinx.coroutines.CoroutineScope

internal fun moveNoteToTrashFinished(
    context: Context,
    deletingNoteId: MutableState<String?>,
    scope: CoroutineScope,
    isInTrash: Boolean,
    noteDao: NoteDao,
    currentFolderPath: MutableState<String>,
    notes: MutableState<List<Note>>,
    allFolderPaths: MutableState<List<String>>,
) {
    // This must run on the main thread; moveNoteToTrash calls it inside
    // withContext(Dispatchers.Main).
    deletingNoteId.value = null
    Toast.makeText(context, "Moved to trash", Toast.LENGTH_SHORT).show()
    refreshData(
        scope,
        isInTrash,
        noteDao,
        currentFolderPath,
        notes,
        allFolderPaths,
    )
}
