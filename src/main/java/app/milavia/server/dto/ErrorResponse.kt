package app.milavia.server.dto

import kotlinx.serialization.Serializable

/**
 * Body of every error answer: {"error": "..."}.
 */
@Serializable
data class ErrorResponse(val error: String)
