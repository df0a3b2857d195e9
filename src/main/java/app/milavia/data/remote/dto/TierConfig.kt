/*
 * Serializable record pairing a tier name with its JSON max_notes limit.
 */
package app.milavia.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TierConfig(
    val tier: String,
    @SerialName("max_notes") val maxNotes: Int,
)
