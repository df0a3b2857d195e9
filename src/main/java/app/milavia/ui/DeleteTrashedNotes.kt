/*
 * Runs the trash purge as one suspend pass. It reads trashed notes from the DAO, then for each
 * note calls SyncManager.deleteNote, removes the thumbnail and both PDF files, and deletes the
 * row. Afterwards it switches to the main dispatcher to rebuild the Compose state.
 */
package app.milavia.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.milavia.data.FolderUtils
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.remote.SyncManager
import app.milavia.export.ThumbnailGenerator

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Permanently removes every trashed note remotely and locally, including its cached files.
internal suspend fun deleteTrashedNotes(
    noteDao: NoteDao,
    context: Context,
    scope: CoroutineScope,
    isInTrash: Boolean,
    currentFolderPath: MutableState<String>,
    notes: MutableState<List<Note>>,
    allFolderPaths: MutableState<List<String>>
) {
    val trashNotes = noteDao.getByFolderPrefix(FolderUtils.TRASH_FOLDER)
    trashNotes.forEach { 
        SyncManager.deleteNote(it.id, it.strokeVersion)
        ThumbnailGenerator.delete(context, it.id)
        // File.delete returns false for a missing file rather than throwing, so notes that have no
        // PDF or export pass through unaffected.
        File(context.filesDir, "pdfs/${it.id}.pdf").delete()
        File(context.filesDir, "exports/${it.id}.pdf").delete()
        noteDao.deleteById(it.id) 
    }
    // refreshData writes Compose MutableState, so it runs on Main, and only after every row is
    // gone.
    withContext(Dispatchers.Main) { refreshData(scope, isInTrash, noteDao, currentFolderPath, notes, allFolderPaths) }
}
