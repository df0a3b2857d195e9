/*
 * Serializable status payload carrying app name, version, PIN requirement and preview mode.
 */
package app.milavia.server.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only version has no default; both flags use snake_case JSON keys.
 */
@Serializable
data class StatusResponse(
    val app: String = "Milavia",
    val version: String,
    @SerialName("requires_pin") val requiresPin: Boolean = true,
    @SerialName("preview_mode") val previewMode: Boolean = false,
)
