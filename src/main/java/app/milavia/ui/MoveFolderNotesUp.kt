/*
 * Dissolves a folder: each note returned by the prefix lookup is moved up one level in the
 * database and through SyncManager, and the folder and its subfolders are dropped from the saved
 * explicit folder set. Only the last step switches to the main thread to update Compose state, so
 * the loop and the preference write run on the caller's dispatcher.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState
import app.milavia.data.Preferences
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.remote.SyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun moveFolderNotesUp(noteDao: NoteDao, folderPath: String, explicitFolders: MutableState<Set<String>>, deleteFolderTarget: MutableState<String?>, scope: CoroutineScope, isInTrash: Boolean, currentFolderPath: MutableState<String>, notes: MutableState<List<Note>>, allFolderPaths: MutableState<List<String>>) {
    val notesToMove = noteDao.getByFolderPrefix(folderPath)
    // Parent is the text before the last slash, or empty when the path has no slash, so "a/b"
    // gives "a".
    val parent = folderPath.substringBeforeLast("/", "")
    // Notes of the removed folder and its subfolders are re-rooted under the parent folder
    for (note in notesToMove) {
        val newPath = if (note.folderPath == folderPath) parent else {
            val suffix = note.folderPath.removePrefix(folderPath)
            // The suffix keeps its leading slash, so "a/b/c" under removed "a/b" becomes "a/c";
            // with no parent the slash is stripped, so "b/c" under removed "b" becomes "c".
            if (parent.isEmpty()) suffix.removePrefix("/") else "$parent$suffix"
        }
        noteDao.updateFolderPath(note.id, newPath)
        SyncManager.syncFolderPath(note.id, newPath)
    }
    // Only the folder itself and paths starting with it plus a slash are removed, so a sibling
    // "a/bc" survives removing "a/b".
    val updatedExplicit = Preferences.explicitFolders.filterNot { it == folderPath || it.startsWith("$folderPath/") }.toSet(); Preferences.explicitFolders = updatedExplicit
    // The preference is read back instead of the local set, the delete target is cleared, and
    // refreshData reloads notes and folder paths.
    withContext(Dispatchers.Main) { explicitFolders.value = Preferences.explicitFolders; deleteFolderTarget.value = null; refreshData(scope, isInTrash, noteDao, currentFolderPath, notes, allFolderPaths) }
}
