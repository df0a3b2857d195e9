/*
 * Serializable PIN check result: a validity flag plus an optional remaining-attempt count, which
 * defaults to null and uses the JSON key remaining_attempts.
 */
package app.milavia.server.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PinResponse(
    val valid: Boolean,
    @SerialName("remaining_attempts") val remainingAttempts: Int? = null
)
