package app.milavia.ui

import androidx.room.withTransaction
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.NoteDao
import app.milavia.data.db.PageBackgroundsConverter
import app.milavia.data.db.Stroke
import app.milavia.data.db.StrokeDao
import app.milavia.data.db.StrokePointConverter
import app.milavia.data.db.SyncStatus
import app.milavia.editor.CanvasState
import app.milavia.editor.InMemoryStroke

/**
 * Local save: the canvas strokes replace the note's stored strokes, and the note row gets the
 * title, page backgrounds, canvas size and PDF flag, all in one transaction. A synced note with
 * unsynced changes becomes PENDING_UPDATE, so the next sync pushes it.
 */
internal suspend fun saveStrokesQuick(
    db: AppDatabase,
    strokeDao: StrokeDao,
    noteDao: NoteDao,
    noteId: String,
    canvasState: CanvasState,
    title: String
) {
    val now = System.currentTimeMillis()
    val rows = canvasState.strokes.toList().toDbStrokes(noteId, now)
    val backgrounds = PageBackgroundsConverter.toJsonWithDefault(canvasState.pageBackgrounds.toMap(), canvasState.defaultBackground)
    val changed = canvasState.hasLocalChanges
    db.withTransaction {
        val note = noteDao.getById(noteId) ?: return@withTransaction
        strokeDao.deleteByNoteId(noteId)
        strokeDao.insertAll(rows)
        noteDao.update(
            note.copy(
                title = title,
                updatedAt = if (changed) now else note.updatedAt,
                pageBackgrounds = backgrounds,
                canvasWidth = if (canvasState.storedCanvasWidth > 0) canvasState.storedCanvasWidth else canvasState.viewportWidth,
                canvasHeight = canvasState.pageHeight.toInt(),
                hasPdfBackground = if (canvasState.hasPdfBackground) 1 else 0,
                syncStatus = if (changed && note.syncStatus == SyncStatus.SYNCED.name) SyncStatus.PENDING_UPDATE.name else note.syncStatus
            )
        )
    }
}

/** Room rows for the strokes; createdAt counts up from [base] so the stored order is the list order. */
internal fun List<InMemoryStroke>.toDbStrokes(noteId: String, base: Long): List<Stroke> = mapIndexed { i, s ->
    Stroke(
        id = s.id,
        noteId = noteId,
        points = StrokePointConverter.toJson(s.points.toList()),
        strokeWidth = s.strokeWidth,
        color = s.color,
        penStyle = s.penStyle.name,
        createdAt = base + i
    )
}
