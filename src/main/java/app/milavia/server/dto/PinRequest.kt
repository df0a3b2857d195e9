/*
 * Wraps a single PIN string as a kotlinx-serializable request body.
 */
package app.milavia.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class PinRequest(val pin: String)
