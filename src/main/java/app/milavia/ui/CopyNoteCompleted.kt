/*
 * Finishes a note copy. It queues a short toast, then passes the caller's scope, DAO and state
 * holders to refreshData.
 */
package app.milavia.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao

import kotlinx.coroutines.CoroutineScope

fun copyNoteCompleted(
    context: Context,
    scope: CoroutineScope,
    isInTrash: Boolean,
    noteDao: NoteDao,
    currentFolderPath: MutableState<String>,
    notes: MutableState<List<Note>>,
    allFolderPaths: MutableState<List<String>>,
) {
    Toast.makeText(context, "Note copied", Toast.LENGTH_SHORT).show()
    // Toast.show does not block, so the refresh starts right after the toast is queued.
    refreshData(scope, isInTrash, noteDao, currentFolderPath, notes, allFolderPaths)
}
