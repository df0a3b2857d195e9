/*
 * Serializable reply carrying one ApiNote plus a nullable PDF link under key pdf_url.
 */
package app.milavia.server.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NoteDetailResponse(
    val note: ApiNote,
    @SerialName("pdf_url") val pdfUrl: String?,
)
