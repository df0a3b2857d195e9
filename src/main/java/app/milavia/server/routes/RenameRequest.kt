/*
 * Serializable request body holding a single title string for kotlinx.serialization decoding.
 */
package app.milavia.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class RenameRequest(val title: String)
