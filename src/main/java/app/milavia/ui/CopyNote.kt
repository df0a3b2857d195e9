package app.milavia.ui

import android.content.Context

import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.data.db.SyncStatus

import java.io.File
import java.util.UUID

/**
 * Duplicates a note in its own folder: a new row titled "... (copy)", its strokes and its PDF
 * background under the new id. The copy is local only until the next sync.
 */
internal suspend fun copyNote(context: Context, noteDao: NoteDao, strokeDao: StrokeDao, note: Note) {
    val now = System.currentTimeMillis()
    val copy = note.copy(
        id = UUID.randomUUID().toString(),
        title = "${note.title.ifBlank { "Untitled" }} (copy)",
        createdAt = now,
        updatedAt = now,
        syncStatus = SyncStatus.LOCAL_ONLY.name,
        lastSyncedAt = null,
        strokeVersion = 1,
        thumbnailPath = null,
    )
    noteDao.insert(copy)
    strokeDao.insertAll(
        strokeDao.getByNoteId(note.id).map {
            it.copy(id = UUID.randomUUID().toString(), noteId = copy.id, syncStatus = SyncStatus.LOCAL_ONLY.name)
        }
    )
    val pdf = File(context.filesDir, "pdfs/${note.id}.pdf")
    if (pdf.exists()) pdf.copyTo(File(context.filesDir, "pdfs/${copy.id}.pdf"), overwrite = true)
}
