/*
 * Replaces both Compose state holders at once with a freshly loaded note list and folder path
 * list.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState

import app.milavia.data.db.Note

fun applyRefreshedData(
    folderNotes: List<Note>,
    paths: List<String>,
    notes: MutableState<List<Note>>,
    allFolderPaths: MutableState<List<String>>,
) {
    notes.value = folderNotes
    allFolderPaths.value = paths
}
