/*
 * Finishes a permanent delete by calling refreshData with the caller's scope, DAO and state
 * holders. Unlike the copy path, it shows no toast.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState

import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao

import kotlinx.coroutines.CoroutineScope

fun permanentlyDeleteNoteCompleted(
    scope: CoroutineScope,
    isInTrash: Boolean,
    noteDao: NoteDao,
    currentFolderPath: MutableState<String>,
    notes: MutableState<List<Note>>,
    allFolderPaths: MutableState<List<String>>,
) {
    refreshData(scope, isInTrash, noteDao, currentFolderPath, notes, allFolderPaths)
}
