package app.milavia.data.remote

import app.milavia.editor.InMemoryStroke
import app.milavia.editor.PenStyle
import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * The strokes file that sync stores per note version: the strokes with the note's page
 * backgrounds, page count and canvas size.
 */
object StrokeSyncSerializer {
    private val gson = Gson()

    data class Envelope(
        val strokes: List<StrokeSyncEntry>,
        val pageBackgrounds: String,
        val pageCount: Int,
        val canvasWidth: Int,
        val canvasHeight: Int,
    )

    fun serialize(
        strokes: List<InMemoryStroke>,
        pageBackgrounds: String,
        pageCount: Int,
        canvasWidth: Int,
        canvasHeight: Int,
    ): String = gson.toJson(Envelope(
        strokes.map { StrokeSyncEntry(it.points.toList(), it.strokeWidth, it.color, it.penStyle.name) },
        pageBackgrounds, pageCount, canvasWidth, canvasHeight
    ))

    /** The pages that hold strokes, down to the lowest point on pages [pageHeight] high; 1 when that height is unknown. */
    fun pageCount(strokes: List<InMemoryStroke>, pageHeight: Int): Int =
        if (pageHeight <= 0) 1 else ((strokes.flatMap { it.points }.maxOfOrNull { it.y } ?: 0f) / pageHeight).toInt() + 1

    /** Null when the text is not a strokes file (Gson leaves strokes null for other JSON objects). */
    fun deserialize(json: String): Envelope? = try {
        gson.fromJson(json, Envelope::class.java)?.takeIf { it.strokes != null }
    } catch (_: JsonParseException) {
        null
    }

    fun toInMemoryStrokes(envelope: Envelope): List<InMemoryStroke> = envelope.strokes.map { entry ->
        InMemoryStroke(
            points = entry.points.toMutableList(),
            strokeWidth = entry.strokeWidth,
            color = entry.color,
            penStyle = try { PenStyle.valueOf(entry.penStyle) } catch (_: Exception) { PenStyle.BALLPEN }
        )
    }
}
