/*
 * Describes one template entry (id, name, optional preview URL) for kotlinx.serialization.
 */
package app.milavia.server.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key for previewUrl is preview_url, and its null default lets input without that key
 * still decode.
 */
@Serializable
data class TemplateItem(
    val id: String,
    val name: String,
    @SerialName("preview_url") val previewUrl: String? = null,
)
