/*
 * Records of editor changes for undo: added or pasted strokes by id, deleted strokes in full, and
 * moved strokes with their points from before the move.
 */
package app.milavia.editor

import app.milavia.data.db.StrokePoint

sealed class UndoOperation {
    data class AddStroke(val strokeId: String) : UndoOperation()
    data class DeleteStrokes(val strokes: List<InMemoryStroke>) : UndoOperation()
    data class MoveStrokes(val strokeIds: List<String>, val originalPoints: Map<String, List<StrokePoint>>) : UndoOperation()
    data class PasteStrokes(val strokeIds: List<String>) : UndoOperation()
}
