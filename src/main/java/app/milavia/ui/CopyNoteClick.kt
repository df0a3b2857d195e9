/*
 * Click handler object that, when invoked, stores its note in copyNoteTarget.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState

import app.milavia.data.db.Note

internal class CopyNoteClick(private val note: Note, private val copyNoteTarget: MutableState<Note?>) : () -> Unit {
    override fun invoke() {
        copyNoteTarget.value = note
    }
}
