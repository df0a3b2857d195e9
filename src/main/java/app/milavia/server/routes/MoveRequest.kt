/*
 * Serializable request body holding a single folder string for kotlinx.serialization decoding.
 */
package app.milavia.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class MoveRequest(val folder: String)
