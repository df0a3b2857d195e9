package app.milavia.ui

import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao

/**
 * Fetches a local note by ID from Room.
 */
internal suspend fun fetchLocalNote(
    noteDao: NoteDao,
    noteId: String,
): Note? = noteDao.getById(noteId)
