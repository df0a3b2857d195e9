/*
 * A callable that stores its note as the current move target in shared UI state.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState
import app.milavia.data.db.Note

internal class SetMoveNoteTarget(
    private val note: Note,
    private val moveNoteTarget: MutableState<Note?>,
) : () -> Unit {
    override fun invoke() {
        moveNoteTarget.value = note
    }
}
