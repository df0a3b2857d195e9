package app.milavia.editor

import app.milavia.data.db.StrokePoint
import java.util.UUID

/** In-memory representation of a stroke. */
data class InMemoryStroke(
    val id: String = UUID.randomUUID().toString(),
    val points: MutableList<StrokePoint> = mutableListOf(),
    val strokeWidth: Float = 2f,
    val color: Int = 0xFF000000.toInt(),
    val penStyle: PenStyle = PenStyle.BALLPEN
)
