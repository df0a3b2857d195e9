package app.milavia.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Row of the remote notes table. Timestamps are ISO-8601 strings. Values left at their defaults
 * are not sent, so an upsert keeps what the row already holds for them.
 */
@Serializable
data class RemoteNote(
    val id: String,
    @SerialName("user_id") val userId: String? = null,
    val title: String = "",
    @SerialName("folder_path") val folderPath: String = "",
    @SerialName("thumbnail_path") val thumbnailPath: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("stroke_version") val strokeVersion: Int = 0,
    @SerialName("has_pdf_background") val hasPdfBackground: Boolean = false,
    @SerialName("page_backgrounds") val pageBackgrounds: String? = null,
    @SerialName("zoom_level") val zoomLevel: Float? = null,
    @SerialName("scroll_offset_x") val scrollOffsetX: Float? = null,
    @SerialName("scroll_offset_y") val scrollOffsetY: Float? = null,
    @SerialName("canvas_width") val canvasWidth: Int? = null,
    @SerialName("canvas_height") val canvasHeight: Int? = null,
)
