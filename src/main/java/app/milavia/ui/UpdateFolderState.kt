/*
 * Publishes a folder's loaded notes and all folder paths into Compose state, replacing the
 * previous lists.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState

import app.milavia.data.db.Note

internal fun updateFolderState(
    folderNotes: List<Note>,
    paths: List<String>,
    notes: MutableState<List<Note>>,
    allFolderPaths: MutableState<List<String>>
) {
    notes.value = folderNotes
    allFolderPaths.value = paths
}
