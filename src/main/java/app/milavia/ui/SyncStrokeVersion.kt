/*
 * Copies the saved note's stroke version into the observed Compose state.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState

import app.milavia.data.db.Note

suspend fun syncStrokeVersion(updatedNote: Note, currentStrokeVersion: MutableState<Int>) {
    currentStrokeVersion.value = updatedNote.strokeVersion
}
