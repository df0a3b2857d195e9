/*
 * Serializable app release record; snake_case JSON keys map onto camelCase fields, and a missing
 * file size or release notes become null.
 */
package app.milavia.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val version: String,
    @SerialName("version_code") val versionCode: Int,
    val platform: String,
    @SerialName("file_size") val fileSize: Long? = null,
    @SerialName("release_notes") val releaseNotes: String? = null
)
