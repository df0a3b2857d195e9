/*
 * Composes the Material 3 top app bar for the Notes list by forwarding its constructor values to
 * three helper classes, one per slot. The title and navigation icon receive only the trash flag
 * plus one state holder each. The actions slot receives everything else: the DAOs, the scope, the
 * callbacks and all the sync state. Each slot lambda builds a fresh helper whenever it composes
 * and invokes it at once, passing values straight through unchanged.
 */
package app.milavia.ui

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import kotlinx.coroutines.CoroutineScope

/** Top app bar for the Notes list, with title, navigation and action slots wired up. */
internal class TopAppBarContent(
    private val isInTrash: Boolean,
    private val showBetaDialog: MutableState<Boolean>,
    private val currentFolderPath: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val noteDao: NoteDao,
    private val strokeDao: StrokeDao,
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

    /**
     * The opt-in is required because TopAppBar is marked experimental in Material 3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The actions lambda runs with a RowScope receiver and passes it on as this, so
        // TopAppBarActions places its buttons inside the bar's own row. The title and navigation
        // helpers take no scope.
        TopAppBar(
            title = { TopAppBarTitle(isInTrash = isInTrash, showBetaDialog = showBetaDialog)() },
            navigationIcon = {
                TopAppBarNavigationIcon(isInTrash = isInTrash, currentFolderPath = currentFolderPath)()
            },
            actions = {
                TopAppBarActions(
                isInTrash = isInTrash, context = context, scope = scope,
                noteDao = noteDao, strokeDao = strokeDao,
                currentFolderPath = currentFolderPath,
                onAccountClick = onAccountClick, onSettings = onSettings,
                onQuickSign = onQuickSign, showSidebar = showSidebar,
                notes = notes, showClearTrashDialog = showClearTrashDialog,
                isOnline = isOnline, isSyncing = isSyncing,
                syncDone = syncDone, syncStatusText = syncStatusText,
                allFolderPaths = allFolderPaths, lastSyncTime = lastSyncTime,
                lastSyncLabel = lastSyncLabel,
                )(this)
            },
        )
    }
}
