package app.milavia.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Remote stroke row. `points` is kept as raw JSON.
 */
@Serializable
data class RemoteStroke(
    val id: String,
    @SerialName("note_id") val noteId: String,
    val points: JsonElement,
    @SerialName("stroke_width") val strokeWidth: Float,
    val color: Int,
    @SerialName("pen_style") val penStyle: String = "BALLPEN",
    @SerialName("created_at") val createdAt: String,
)
