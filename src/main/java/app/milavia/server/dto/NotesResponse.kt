/*
 * Serializable listing of a folder's notes, its child folders, tier and note count against
 * max_notes.
 */
package app.milavia.server.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotesResponse(
    val notes: List<ApiNote>,
    @SerialName("current_folder") val currentFolder: String,
    @SerialName("child_folders") val childFolders: List<String>,
    val tier: String,
    @SerialName("note_count") val noteCount: Int,
    @SerialName("max_notes") val maxNotes: Int,
    @SerialName("all_folders") val allFolders: List<String> = emptyList(),
)
