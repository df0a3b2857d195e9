/*
 * Serializable payload that pairs a list of ApiNote entries with a tier string.
 */
package app.milavia.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class TrashResponse(
    val notes: List<ApiNote>,
    val tier: String,
)
