package app.milavia.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Row of quick_sign_documents. status is "pending" or "signed"; the PDFs are in the quicksign
 * bucket at "<userId>/<id>/original.pdf" and "<userId>/<id>/signed.pdf".
 */
@Serializable
data class QuickSignDocument(
    val id: String,
    @SerialName("user_id") val userId: String? = null,
    val name: String = "",
    val status: String = "pending",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
