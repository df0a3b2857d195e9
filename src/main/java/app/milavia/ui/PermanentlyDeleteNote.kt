package app.milavia.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.remote.SyncManager
import app.milavia.export.ThumbnailGenerator

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Permanently removes one trashed note remotely and locally, with its cached files, the way
 * deleteTrashedNotes does for the whole trash. Returns at once; the work runs on [scope].
 */
internal fun permanentlyDeleteNote(
    scope: CoroutineScope,
    context: Context,
    noteDao: NoteDao,
    isInTrash: Boolean,
    currentFolderPath: MutableState<String>,
    notes: MutableState<List<Note>>,
    allFolderPaths: MutableState<List<String>>,
    note: Note,
) {
    scope.launch(Dispatchers.IO) {
        SyncManager.deleteNote(note.id, note.strokeVersion)
        ThumbnailGenerator.delete(context, note.id)
        deleteNotePdf(context, note.id)
        File(context.filesDir, "pdfs/${note.id}_background.pdf").delete()
        File(context.filesDir, "exports/${note.id}.pdf").delete()
        // The local row goes last, so if an earlier step throws, the note stays in trash.
        noteDao.deleteById(note.id)
        withContext(Dispatchers.Main) {
            permanentlyDeleteNoteCompleted(scope, isInTrash, noteDao, currentFolderPath, notes, allFolderPaths)
        }
    }
}
