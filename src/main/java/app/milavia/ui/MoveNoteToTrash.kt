/*
 * Moves one note to the trash by rewriting its folder path in the database and through sync, then
 * switches to the main thread for the finishing UI step.
 */
package app.milavia.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.milavia.data.FolderUtils
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.remote.SyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun moveNoteToTrash(
    note: Note,
    noteDao: NoteDao,
    context: Context,
    deletingNoteId: MutableState<String?>,
    scope: CoroutineScope,
    isInTrash: Boolean,
    currentFolderPath: MutableState<String>,
    notes: MutableState<List<Note>>,
    allFolderPaths: MutableState<List<String>>,
) {
    val trashPath = FolderUtils.toTrashPath(note.folderPath)
    noteDao.updateFolderPath(note.id, trashPath)
    // Sync gets the same trash path that was just written locally.
    SyncManager.syncFolderPath(note.id, trashPath)
    // The finishing step writes Compose state and shows a toast, which need the main thread; this
    // code is launched on the IO dispatcher.
    withContext(Dispatchers.Main) {
        moveNoteToTrashFinished(
            context,
            deletingNoteId,
            scope,
            isInTrash,
            noteDao,
            currentFolderPath,
            notes,
            allFolderPaths,
        )
    }
}
