/*
 * Serializable record of one quick-sign document with status, creation time and optional URLs.
 */
package app.milavia.server.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both URLs become null when their keys are missing from the JSON.
 */
@Serializable
data class QuickSignDoc(
    val id: String,
    val name: String,
    val status: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("original_url") val originalUrl: String? = null,
    @SerialName("signed_url") val signedUrl: String? = null,
)
