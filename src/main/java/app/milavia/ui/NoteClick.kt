/*
 * Click handler object that passes its note's id to onNoteClick.
 */
package app.milavia.ui

import app.milavia.data.db.Note

internal class NoteClick(private val onNoteClick: (String) -> Unit, private val note: Note) : () -> Unit {
    override fun invoke() {
        onNoteClick(note.id)
    }
}
