/*
 * Click handler for deleting a note permanently. If Preferences.skipTrashDeleteWarning is set, it
 * deletes at once through permanentlyDeleteNote; otherwise it stores the note in
 * showPermanentDeleteDialog for a confirmation step.
 */
package app.milavia.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.milavia.data.Preferences
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao

import kotlinx.coroutines.CoroutineScope

internal class TrashDeleteClick(
    private val note: Note,
    private val scope: CoroutineScope,
    private val context: Context,
    private val noteDao: NoteDao,
    private val isInTrash: Boolean,
    private val currentFolderPath: MutableState<String>,
    private val notes: MutableState<List<Note>>,
    private val allFolderPaths: MutableState<List<String>>,
    private val showPermanentDeleteDialog: MutableState<Note?>,
) : () -> Unit {
    override fun invoke() {
        if (Preferences.skipTrashDeleteWarning) {
            permanentlyDeleteNote(scope, context, noteDao, isInTrash, currentFolderPath, notes, allFolderPaths, note)
        } else {
            // Nothing is deleted on this path; the non-null value only marks which note is
            // pending.
            showPermanentDeleteDialog.value = note
        }
    }
}
