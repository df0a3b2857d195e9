/*
 * Serializable result payload where success defaults to true and id to null.
 */
package app.milavia.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class SuccessResponse(
    val success: Boolean = true,
    val id: String? = null,
)
