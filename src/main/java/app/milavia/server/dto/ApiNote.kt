package app.milavia.server.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A note as the web client sees it; both dates are ISO-8601 strings.
 */
@Serializable
data class ApiNote(
    val id: String,
    val title: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("folder_path") val folderPath: String,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
)
