/*
 * Saves a note's background choice: the note-level template, spacing and date flag, then the
 * per-page backgrounds as JSON.
 */
package app.milavia.ui

import app.milavia.data.db.NoteDao
import app.milavia.data.db.PageBackgroundsConverter
import app.milavia.editor.CanvasState
import app.milavia.editor.PageBackgroundConfig

suspend fun updateNoteBackgrounds(
    noteDao: NoteDao,
    noteId: String,
    applyToAll: Boolean,
    config: PageBackgroundConfig,
    canvasState: CanvasState
) {
    // Without applyToAll, the note keeps the canvas's default background rather than config.
    val bg = if (applyToAll) config else canvasState.defaultBackground
    // showDate is written as 1 or 0, taken from whichever background bg came from.
    noteDao.updateBackground(
        id = noteId,
        template = bg.type,
        spacingLevel = bg.spacingLevel,
        showDate = if (applyToAll && config.showDate || !applyToAll && canvasState.defaultBackground.showDate) 1 else 0
    )
    val bgJson = PageBackgroundsConverter.toJsonWithDefault(
        canvasState.pageBackgrounds,
        canvasState.defaultBackground
    )
    noteDao.updatePageBackgrounds(noteId, bgJson)
}
