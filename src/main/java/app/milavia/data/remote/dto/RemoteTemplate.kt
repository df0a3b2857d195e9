/*
 * A remote template row for kotlinx.serialization; no field has a default, so every key must be
 * present.
 */
package app.milavia.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case keys user_id and created_at.
 */
@Serializable
data class RemoteTemplate(
    val id: String,
    @SerialName("user_id") val userId: String,
    val name: String,
    @SerialName("created_at") val createdAt: String,
)
