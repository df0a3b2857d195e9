/*
 * Builds the action buttons of the Notes list top bar from callbacks and shared MutableState. In
 * the trash it shows only a Clear button, and only when the trash holds notes. Elsewhere it picks
 * one of three buttons: sync, Sign in or Settings, depending on the cloud-sync preference and on
 * whether a session exists. Quick Sign follows, and then trash, account and settings icons when no
 * sidebar is shown. The sync button goes through onCloudSyncClick, which either opens the Wi-Fi
 * panel or launches syncNotes on the shared scope with the same state holders the label reads.
 */
package app.milavia.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.milavia.data.FolderUtils
import app.milavia.data.Preferences
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.data.remote.SupabaseManager
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Actions slot of the Notes list top app bar. */
internal class TopAppBarActions(
    private val isInTrash: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val noteDao: NoteDao,
    private val strokeDao: StrokeDao,
    private val currentFolderPath: MutableState<String>,
    private val onAccountClick: () -> Unit,
    private val onSettings: () -> Unit,
    private val onQuickSign: () -> Unit,
    private val showSidebar: Boolean,
    private val notes: MutableState<List<Note>>,
    private val showClearTrashDialog: MutableState<Boolean>,
    private val isOnline: MutableState<Boolean>,
    private val isSyncing: MutableState<Boolean>,
    private val syncDone: MutableState<Boolean>,
    private val syncStatusText: MutableState<String>,
    private val allFolderPaths: MutableState<List<String>>,
    private val lastSyncTime: MutableState<Long>,
    private val lastSyncLabel: String,
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        with(rowScope) {
            // Inside the trash the normal actions are replaced entirely, so no sync, Quick Sign or
            // navigation icons appear there.
            if (isInTrash) {
                if (notes.value.isNotEmpty()) {
                    // This only sets the dialog flag. No note is removed by this button.
                    TextButton(onClick = { showClearTrashDialog.value = true }) {
                        Text("Clear")
                    }
                }
            } else {
                // The session is checked at each composition of this slot. The same value also
                // chooses the account icon further down.
                val cloudSignedIn = SupabaseManager.client.auth.currentSessionOrNull() != null

                // There are three cases. Sync enabled and signed in gives the sync button, sync
                // enabled but signed out gives Sign in, and sync disabled gives Settings.
                if (Preferences.cloudSyncEnabled && cloudSignedIn) {
                    // Sync button, disabled while a sync is running or has just finished
                    TextButton(
                        onClick = { onCloudSyncClick() },
                        enabled = !isSyncing.value && !syncDone.value,
                    ) {
                        // Offline takes priority. For example, if isOnline is false while
                        // isSyncing is true, the label is "Offline" and the button is disabled.
                        // When online, a running or just-finished sync shows syncStatusText, and
                        // an idle state shows lastSyncLabel.
                        val label = when {
                            !isOnline.value -> "Offline"
                            isSyncing.value || syncDone.value -> syncStatusText.value
                            else -> lastSyncLabel
                        }
                        Text(label)
                    }
                } else if (Preferences.cloudSyncEnabled && !cloudSignedIn) {
                    // "Sign in" button
                    TextButton(onClick = onAccountClick) {
                        Icon(
                            Icons.Rounded.AccountCircle,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                        Text("Sign in")
                    }
                } else {
                    // "Settings" button when cloud sync is off
                    TextButton(onClick = onSettings) {
                        Icon(
                            Icons.Rounded.Settings,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                        Text("Settings")
                    }
                }

                // Quick Sign button
                TextButton(onClick = onQuickSign) {
                    Icon(
                        Icons.Rounded.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Quick Sign")
                }

                // These stay in the top bar only when the sidebar is NOT shown.
                if (!showSidebar) {
                    // Opening the trash is only a change of currentFolderPath to the trash folder
                    // constant.
                    IconButton(
                        onClick = { currentFolderPath.value = FolderUtils.TRASH_FOLDER },
                    ) {
                        Icon(Icons.Rounded.DeleteOutline, contentDescription = "Trash")
                    }
                    // The icon and its description follow the same cloudSignedIn value read above.
                    IconButton(onClick = onAccountClick) {
                        Icon(
                            if (cloudSignedIn) Icons.Rounded.CloudDone else Icons.Rounded.AccountCircle,
                            contentDescription = if (cloudSignedIn) "Signed in" else "Account",
                        )
                    }
                    IconButton(onClick = onSettings) {
                        Icon(Icons.Rounded.Settings, contentDescription = "Settings")
                    }
                }
            }
        }
    }

    /**
     * This repeats the button's enabled test, so a click that arrives while a sync is running or
     * has just finished does nothing. An offline click is still accepted, because the button stays
     * enabled when offline and idle.
     */
    private fun onCloudSyncClick() {
        if (!isOnline.value) {
            // The name is fully qualified because the imported Icons.Rounded.Settings would
            // otherwise clash with android.provider.Settings.
            context.startActivity(Intent(android.provider.Settings.Panel.ACTION_WIFI))
        } else if (!isSyncing.value && !syncDone.value) {
            // The sync runs in a coroutine on the shared scope, which is also passed for the
            // refresh that follows it.
            scope.launch {
                // syncNotes receives every state holder that this bar reads, along with the same
                // scope, DAOs and folder context.
                syncNotes(
                    isSyncing = isSyncing, syncStatusText = syncStatusText,
                    context = context, noteDao = noteDao, strokeDao = strokeDao,
                    scope = scope, isInTrash = isInTrash, currentFolderPath = currentFolderPath,
                    notes = notes, allFolderPaths = allFolderPaths,
                    lastSyncTime = lastSyncTime, syncDone = syncDone,
                )
            }
        }
    }
}
