package app.milavia.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import app.milavia.data.db.NoteDao
import io.github.jan.supabase.realtime.PostgresAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks whether a remote UPDATE on the notes table carries a higher
 * strokeVersion than what we have locally. If so, flags that a remote
 * update is available.
 */
internal suspend fun checkRemoteStrokeVersion(
    action: PostgresAction,
    noteId: String,
    noteDao: NoteDao,
    showRemoteUpdateAvailable: MutableState<Boolean>
) {
    Log.d("EditorSave", "REALTIME: received ${action::class.simpleName} for notes table")

    // Only UPDATE events are compared; inserts and deletes return without touching the flag.
    if (action !is PostgresAction.Update) return

    try {
        val remote = withContext(Dispatchers.IO) {
            fetchRemoteNotes(noteId).firstOrNull()
        }
        // A missing remote row or a null strokeVersion is read as 0.
        val remoteVersion = remote?.strokeVersion ?: 0

        val localVersion = withContext(Dispatchers.IO) {
            fetchLocalNote(noteDao, noteId)?.strokeVersion ?: 0
        }

        Log.d("EditorSave", "REALTIME: remoteV=$remoteVersion localV=$localVersion")

        // Equal versions leave the flag alone; this function only ever sets it true, never back to
        // false.
        if (remoteVersion > localVersion) {
            showRemoteUpdateAvailable.value = true
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("EditorSave", "REALTIME: version check failed for $noteId", e)
    }
}
