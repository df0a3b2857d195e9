/*
 * Builds the composable for one lazy-grid cell from a fixed note list and shared state holders.
 * Each call picks a note by index and turns the card callbacks into remembered action objects.
 * Each action receives the scope, DAO and the MutableState holders it works on. Most holders are
 * only passed through here, and only deletingNoteId is read.
 */
package app.milavia.ui

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao

import kotlinx.coroutines.CoroutineScope

/** Grid cell content: a trash card when browsing the trash, otherwise a regular note card. */
class NoteItemContent(
    private val items: List<Note>,
    private val isInTrash: Boolean,
    private val scope: CoroutineScope,
    private val noteDao: NoteDao,
    private val currentFolderPath: MutableState<String>,
    private val context: Context,
    private val onNoteClick: (String) -> Unit,
    private val notes: MutableState<List<Note>>,
    private val allFolderPaths: MutableState<List<String>>,
    private val showPermanentDeleteDialog: MutableState<Note?>,
    private val copyNoteTarget: MutableState<Note?>,
    private val deletingNoteId: MutableState<String?>,
    private val moveNoteTarget: MutableState<Note?>,
) {
    /**
     * The (LazyGridItemScope, Int) signature matches a lazy-grid item content function. itemScope
     * is not used in the body.
     */
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // index must lie within items, or this throws. For example, with 3 notes only indices 0 to
        // 2 are valid.
        val noteData = items[index]
        // isInTrash is fixed per instance, so every cell built by one instance uses the same kind
        // of card.
        if (isInTrash) {
            TrashNoteCard(
                note = noteData,
                onRestore = remember(scope, noteData, noteDao, isInTrash, currentFolderPath) {
                    RestoreNoteAction(
                        scope,
                        noteData,
                        noteDao,
                        isInTrash,
                        currentFolderPath,
                        notes,
                        allFolderPaths,
                    )
                },
                onDeletePermanently = remember(scope, context, noteDao, isInTrash, currentFolderPath, noteData) {
                    TrashDeleteClick(
                        noteData,
                        scope,
                        context,
                        noteDao,
                        isInTrash,
                        currentFolderPath,
                        notes,
                        allFolderPaths,
                        showPermanentDeleteDialog,
                    )
                },
            )
        } else {
            NoteCard(
                note = noteData,
                onClick = remember(onNoteClick, noteData) { NoteClick(onNoteClick, noteData) },
                onCopy = remember(noteData) { CopyNoteClick(noteData, copyNoteTarget) },
                onDelete = remember(noteData, scope, noteDao, context, isInTrash, currentFolderPath) {
                    MoveNoteToTrashAction(
                        noteData,
                        scope,
                        deletingNoteId,
                        noteDao,
                        context,
                        isInTrash,
                        currentFolderPath,
                        notes,
                        allFolderPaths,
                    )
                },
                onMove = remember(noteData) { SetMoveNoteTarget(noteData, moveNoteTarget) },
                isDeleting = deletingNoteId.value == noteData.id,
            )
        }
    }
}
