package app.milavia.ui

import app.milavia.data.db.Stroke
import app.milavia.data.db.StrokeDao

/**
 * Replaces the note's local strokes with the remote ones.
 */
internal suspend fun replaceLocalStrokes(
    strokeDao: StrokeDao,
    noteId: String,
    remoteDbStrokes: List<Stroke>
) {
    // Deleting first makes the remote strokes replace, not merge with, the local ones.
    strokeDao.deleteByNoteId(noteId)
    strokeDao.insertAll(remoteDbStrokes)
}
