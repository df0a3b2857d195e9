/*
 * Serializable payload pairing a list of quick-sign documents with a tier and its usage, limit and
 * remaining counts.
 */
package app.milavia.server.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuickSignResponse(
    val docs: List<QuickSignDoc>,
    val tier: String,
    @SerialName("usage_count") val usageCount: Int,
    val limit: Int,
    val remaining: Int,
)
