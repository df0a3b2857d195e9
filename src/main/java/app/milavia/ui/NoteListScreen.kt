/*
 * Shows the note list screen and holds all of its state: the open folder path, the loaded notes
 * and folder paths, one holder per dialog, and the online and sync indicators. A change to the
 * open path reloads the list through refreshData. A network callback keeps the online flag
 * current, and a realtime subscription pulls and reloads on backend changes. The sidebar, top bar
 * and content get the same MutableState holders and write through them. Each dialog at the end
 * opens when its holder is non-null or true, and its action then calls a helper that reloads the
 * list.
 */
package app.milavia.ui

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.milavia.data.FolderUtils
import app.milavia.data.Preferences
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.Note
import app.milavia.data.remote.SupabaseManager
import app.milavia.server.LanServerService
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The note list: the open folder ("" = Home, ".trash" = trash) with its breadcrumb, sub-folder
 * chips and note grid, the top bar, the sidebar on wide screens, and the dialogs its pieces open.
 */
@Composable
fun NoteListScreen(
    onNoteClick: (String) -> Unit,
    onNewNote: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenQuickSign: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one database handle and its DAOs across recompositions; the DAOs are handed
    // to every helper that reads or writes notes and strokes.
    val db = remember { AppDatabase.getInstance(context) }
    val noteDao = remember { db.noteDao() }
    val strokeDao = remember { db.strokeDao() }
    // Used twice: for the first online reading and to register the default-network callback below.
    val cm = remember { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }

    // Kept across a visit to the editor, so back returns to the same folder.
    val currentFolderPath = rememberSaveable { mutableStateOf("") }
    // Worked out again on every recomposition from the path prefix, so a path below the trash
    // folder also counts as trash.
    val isInTrash = currentFolderPath.value.startsWith(FolderUtils.TRASH_FOLDER)
    // Plain remember, not saveable: these lists are refilled by refreshData whenever the folder
    // changes, so they need not survive recreation.
    val notes = remember { mutableStateOf<List<Note>>(emptyList()) }
    val allFolderPaths = remember { mutableStateOf<List<String>>(emptyList()) }
    // Seeded once from Preferences; the create and delete actions write Preferences and then copy
    // the new value in here so the sidebar and chips recompose.
    val explicitFolders = remember { mutableStateOf(Preferences.explicitFolders) }

    // The holders from here to showBetaDialog hold no data beyond the dialog target: null or false
    // means closed, and a note, path or true opens the matching dialog.
    val deletingNoteId = remember { mutableStateOf<String?>(null) }
    val deleteFolderTarget = remember { mutableStateOf<String?>(null) }
    val copyNoteTarget = remember { mutableStateOf<Note?>(null) }
    val moveNoteTarget = remember { mutableStateOf<Note?>(null) }
    val showPermanentDeleteDialog = remember { mutableStateOf<Note?>(null) }
    val showClearTrashDialog = remember { mutableStateOf(false) }
    val showCreateFolderDialog = remember { mutableStateOf(false) }
    val showLanDialog = remember { mutableStateOf(false) }
    val showBetaDialog = remember { mutableStateOf(false) }

    // Only the reading at first composition; later changes come from OnlineCallback.
    val isOnline = remember { mutableStateOf(cm.activeNetwork != null) }
    // The top bar writes these sync holders while it syncs, and the sidebar's SyncStatus reads
    // them.
    val isSyncing = remember { mutableStateOf(false) }
    val syncDone = remember { mutableStateOf(false) }
    val syncStatusText = remember { mutableStateOf("") }
    // 0 means no sync has finished on this screen yet.
    val lastSyncTime = remember { mutableStateOf(0L) }
    // Null until the first sync on this screen; the top bar then shows plain "Sync".
    val lastSyncLabel = lastSyncTime.value.takeIf { it > 0L }
        ?.let { "Synced " + DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) }
    // Handed to the content so its LAN banner can follow the server state.
    val lanServerRunning = LanServerService.isRunning.collectAsState()

    // The sidebar shows at 600 dp of width or more; the configuration is read on each
    // recomposition, so a rotation can show or hide it.
    val showSidebar = LocalConfiguration.current.screenWidthDp >= 600
    // Folders taken from notes plus folders created by hand; a created folder that now holds notes
    // appears twice, which is why the move dialog applies distinct().
    val knownFolders = allFolderPaths.value + explicitFolders.value
    val topLevelFolderNames = FolderUtils.getChildFolderNames(knownFolders, "")
    // In the trash no sub-folder chips are offered.
    val childFolderNames =
        if (isInTrash) emptyList() else FolderUtils.getChildFolderNames(knownFolders, currentFolderPath.value)

    // With "always open externally" set, a tap opens the note's PDF in a viewer app; a note that
    // has no PDF opens in the editor.
    val openNote: (String) -> Unit = { noteId ->
        if (Preferences.alwaysOpenExternal) {
            // Preferences is read when the note is tapped, so a change made in Settings applies to
            // the next tap.
            scope.launch { if (!openPdfExternally(context, noteId)) onNoteClick(noteId) }
        } else {
            onNoteClick(noteId)
        }
    }

    // Keyed on the path, so it runs again on every folder change with the isInTrash of the same
    // composition. refreshData launches on the screen scope and returns at once.
    LaunchedEffect(currentFolderPath.value) {
        refreshData(scope, isInTrash, noteDao, currentFolderPath, notes, allFolderPaths)
    }

    // Online/offline indicator
    DisposableEffect(cm) {
        // DisposableEffect needs its block to end in a DisposableEffectResult, and
        // DisposeNetworkCallback is that result. Its dispose step runs when the screen leaves
        // composition; cm is remembered, so the callback is registered only once.
        val callback = OnlineCallback(isOnline)
        cm.registerDefaultNetworkCallback(callback)
        DisposeNetworkCallback(cm, callback)
    }

    // Live refresh: any change to the signed-in user's notes on the backend pulls and reloads.
    LaunchedEffect(Unit) {
        // Sync and sign-in are checked only when the screen enters composition; signing in later
        // subscribes only after the screen is composed again.
        val client = SupabaseManager.client
        if (!Preferences.cloudSyncEnabled || client.auth.currentSessionOrNull() == null) return@LaunchedEffect
        try {
            // A topic of its own: a screen recreated (rotation) subscribes before the old one leaves.
            val channel = client.channel("note-list-${UUID.randomUUID()}")
            try {
                // Listens to every kind of change on public.notes. The trash flag is read from
                // currentFolderPath at event time, because this effect never restarts and an
                // isInTrash captured here would keep the folder from the first composition.
                channel.postgresChangeFlow<PostgresAction>(schema = "public") { table = "notes" }
                    .onEach { action ->
                        pullRemoteAndRefresh(
                            action, context, noteDao, strokeDao, scope,
                            currentFolderPath.value.startsWith(FolderUtils.TRASH_FOLDER),
                            currentFolderPath, notes, allFolderPaths,
                        )
                    }
                    .launchIn(this)
                // The change flow is set up before subscribe(), so the channel subscribes with the
                // notes filter already in place.
                channel.subscribe()
                // Keeps the effect, and with it the flow collection launched in this scope, alive
                // until the screen leaves composition; then the finally block runs.
                awaitCancellation()
            } finally {
                // The coroutine is already cancelled at this point, so without NonCancellable the
                // suspending removeChannel would throw at once and the channel would stay open.
                withContext(NonCancellable) { client.realtime.removeChannel(channel) }
            }
        } catch (e: Exception) {
            // The list still works without live refresh; the sync button pulls as well.
            if (e is CancellationException) throw e
            // Cancellation was rethrown just above, so leaving the screen is not logged; only real
            // failures from channel setup or subscribe reach this line.
            Log.w("NoteList", "Realtime subscription failed", e)
        }
    }

    // The sidebar takes a fixed 220 dp and the Scaffold fills the rest; without the sidebar the
    // Scaffold takes the whole width.
    Row(modifier = Modifier.fillMaxSize()) {
        if (showSidebar) {
            Column(
                modifier = Modifier
                    .width(220.dp)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(8.dp),
            ) {
                // Home is selected only on the empty path, so the trash and every named folder
                // leave it unselected.
                Text("Spaces", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(12.dp))
                NavigationDrawerItem(
                    label = { Text("Home") },
                    selected = currentFolderPath.value.isEmpty(),
                    onClick = { currentFolderPath.value = "" },
                )
                // A space stays selected while one of its sub-folders is open. The "$name/" prefix
                // keeps "Work" from matching a sibling such as "Work2", while "Work/Ideas" still
                // matches.
                topLevelFolderNames.forEach { name ->
                    NavigationDrawerItem(
                        label = { Text(name) },
                        selected = currentFolderPath.value == name || currentFolderPath.value.startsWith("$name/"),
                        onClick = { currentFolderPath.value = name },
                    )
                }
                // New spaces from the sidebar are top-level ones, so the dialog opens at Home.
                IconButton(onClick = {
                    currentFolderPath.value = ""
                    showCreateFolderDialog.value = true
                }) {
                    Icon(Icons.Default.AddCircle, contentDescription = "New space")
                }
                // The weighted spacer pushes Trash, Settings and the account and sync rows to the
                // bottom of the sidebar.
                Spacer(modifier = Modifier.weight(1f))
                // Uses isInTrash, so the item stays selected inside any folder below the trash.
                NavigationDrawerItem(
                    label = { Text("Trash") },
                    selected = isInTrash,
                    onClick = { currentFolderPath.value = FolderUtils.TRASH_FOLDER },
                )
                NavigationDrawerItem(label = { Text("Settings") }, selected = false, onClick = onOpenSettings)
                HorizontalDivider()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onOpenAccount)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The session is read at composition and not observed; the icon updates only
                    // when something else recomposes this sidebar.
                    AccountIcon(isLoggedIn = SupabaseManager.client.auth.currentSessionOrNull() != null)
                }
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label may be null here; the top bar gets "Sync" as a fallback.
                    SyncStatus(isOnline, isSyncing, syncStatusText, syncDone, lastSyncLabel)
                }
            }
        }
        // TopAppBarContent and NoteListContent are each built with the shared holders and invoked
        // in place. What they write, such as moveNoteTarget or copyNoteTarget, opens the dialogs
        // below.
        Scaffold(
            modifier = Modifier.weight(1f),
            topBar = {
                TopAppBarContent(
                    isInTrash = isInTrash, showBetaDialog = showBetaDialog,
                    currentFolderPath = currentFolderPath, context = context, scope = scope,
                    noteDao = noteDao, strokeDao = strokeDao,
                    onAccountClick = onOpenAccount, onSettings = onOpenSettings, onQuickSign = onOpenQuickSign,
                    showSidebar = showSidebar, notes = notes, showClearTrashDialog = showClearTrashDialog,
                    isOnline = isOnline, isSyncing = isSyncing, syncDone = syncDone,
                    syncStatusText = syncStatusText, allFolderPaths = allFolderPaths,
                    lastSyncTime = lastSyncTime, lastSyncLabel = lastSyncLabel ?: "Sync",
                )()
            },
            bottomBar = { UpdatePrompt() },
        ) { padding ->
            NoteListContent(
                noteDao, scope, currentFolderPath, isInTrash, showSidebar, childFolderNames, notes,
                topLevelFolderNames, deletingNoteId, deleteFolderTarget, lanServerRunning, showLanDialog,
                context, showPermanentDeleteDialog, copyNoteTarget, moveNoteTarget, allFolderPaths,
                showCreateFolderDialog, openNote, onNewNote,
            )(padding)
        }
    }

    // Create a folder in the open one. It is kept in Preferences until a note lands in it.
    if (showCreateFolderDialog.value) {
        // The remember sits inside the if, so it leaves composition when the dialog closes and the
        // name starts empty each time the dialog opens.
        var name by remember { mutableStateOf("") }
        // Create needs a non-blank name without "/", so each create adds exactly one level. The
        // trimmed name is joined to the open folder with childPath. The sidebar's button first
        // resets the path to Home.
        AlertDialog(
            onDismissRequest = { showCreateFolderDialog.value = false },
            title = { Text("New space") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true) },
            confirmButton = {
                TextButton(
                    enabled = name.isNotBlank() && !name.contains("/"),
                    onClick = {
                        Preferences.explicitFolders =
                            Preferences.explicitFolders + FolderUtils.childPath(currentFolderPath.value, name.trim())
                        explicitFolders.value = Preferences.explicitFolders
                        showCreateFolderDialog.value = false
                    },
                ) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { showCreateFolderDialog.value = false }) { Text("Cancel") } },
        )
    }

    // Delete a folder: its notes move up to the parent.
    deleteFolderTarget.value?.let { target ->
        val noteCount = remember(target) { mutableStateOf(0) }
        // Keyed on the target, so the count starts at 0 for each folder; the text reads "0 notes"
        // until countFolderNotes fills it from IO.
        LaunchedEffect(target) { withContext(Dispatchers.IO) { countFolderNotes(noteDao, target, noteCount) } }
        // Parent example: "Work/Ideas" gives "Work"; "Ideas" has no slash, so substringBeforeLast
        // yields "" and the text shows Home. The Delete button does not clear deleteFolderTarget
        // itself; it hands the holder to moveFolderNotesUp.
        AlertDialog(
            onDismissRequest = { deleteFolderTarget.value = null },
            title = { Text("Delete “${target.substringAfterLast("/")}”?") },
            text = {
                val parent = target.substringBeforeLast("/", "").ifEmpty { "Home" }
                Text("${noteCount.value} notes in it will move to $parent.")
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch(Dispatchers.IO) {
                        moveFolderNotesUp(
                            noteDao, target, explicitFolders, deleteFolderTarget, scope, isInTrash,
                            currentFolderPath, notes, allFolderPaths,
                        )
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteFolderTarget.value = null }) { Text("Cancel") } },
        )
    }

    // Move a note to an existing folder or to a new one.
    moveNoteTarget.value?.let { note ->
        var newPath by remember(note) { mutableStateOf("") }
        // Home ("") plus every known non-trash folder, without duplicates, sorted, and without the
        // note's own folder. Example: known ["Work", "Work", ".trash/x"] and a note in Home give
        // ["Work"].
        val targets = (listOf("") + knownFolders.filter { it.isNotEmpty() && !it.startsWith(FolderUtils.TRASH_FOLDER) })
            .distinct().sorted().filter { it != note.folderPath }
        AlertDialog(
            onDismissRequest = { moveNoteTarget.value = null },
            title = { Text("Move “${note.title.ifBlank { "Untitled" }}”") },
            text = {
                Column {
                    // Tapping a target moves the note at once on IO; as with the folder delete,
                    // moveNoteTarget goes to the helper instead of being cleared here.
                    targets.forEach { path ->
                        TextButton(onClick = {
                            scope.launch(Dispatchers.IO) {
                                moveNoteToFolder(
                                    noteDao, note, path, moveNoteTarget, scope, isInTrash,
                                    currentFolderPath, notes, allFolderPaths,
                                )
                            }
                        }) { Text(path.ifEmpty { "Home space" }) }
                    }
                    // Unlike the create dialog, this field accepts slashes, so a nested path can
                    // be typed.
                    OutlinedTextField(
                        value = newPath, onValueChange = { newPath = it },
                        label = { Text("New space") }, singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = newPath.isNotBlank(),
                    onClick = {
                        scope.launch(Dispatchers.IO) {
                            // Whitespace and then slashes are cut from both ends: " /Work/New/ "
                            // becomes "Work/New".
                            moveNoteToNewPath(
                                noteDao, note, newPath.trim().trim('/'), moveNoteTarget, scope, isInTrash,
                                currentFolderPath, notes, allFolderPaths,
                            )
                        }
                    },
                ) { Text("Move") }
            },
            dismissButton = { TextButton(onClick = { moveNoteTarget.value = null }) { Text("Cancel") } },
        )
    }

    // Copy a note into its own folder.
    copyNoteTarget.value?.let { note ->
        AlertDialog(
            onDismissRequest = { copyNoteTarget.value = null },
            title = { Text("Copy note") },
            text = { Text("Make a copy of “${note.title.ifBlank { "Untitled" }}”?") },
            confirmButton = {
                TextButton(onClick = {
                    copyNoteTarget.value = null
                    scope.launch(Dispatchers.IO) {
                        // The dialog was cleared before this launch, so it closes without waiting.
                        // The completion runs on Main, like the other helpers that write list
                        // state.
                        copyNote(context, noteDao, strokeDao, note)
                        withContext(Dispatchers.Main) {
                            copyNoteCompleted(context, scope, isInTrash, noteDao, currentFolderPath, notes, allFolderPaths)
                        }
                    }
                }) { Text("Make copy") }
            },
            dismissButton = { TextButton(onClick = { copyNoteTarget.value = null }) { Text("Cancel") } },
        )
    }

    // Delete one trashed note for good, with the option to skip this warning from now on.
    showPermanentDeleteDialog.value?.let { note ->
        var skipWarning by remember(note) { mutableStateOf(false) }
        // skipWarning is keyed on the note, so it starts unchecked for each note.
        AlertDialog(
            onDismissRequest = { showPermanentDeleteDialog.value = null },
            title = { Text("Delete permanently?") },
            text = {
                Column {
                    Text("“${note.title.ifBlank { "Untitled" }}” will be deleted for good.")
                    // The whole row toggles the box, so a tap on the label works too. On confirm
                    // the preference is only ever set to true here, never cleared.
                    Row(
                        modifier = Modifier.clickable { skipWarning = !skipWarning },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = skipWarning, onCheckedChange = { skipWarning = it })
                        Text("Don't ask again")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (skipWarning) Preferences.skipTrashDeleteWarning = true
                    showPermanentDeleteDialog.value = null
                    permanentlyDeleteNote(scope, context, noteDao, isInTrash, currentFolderPath, notes, allFolderPaths, note)
                }) { Text("Delete permanently") }
            },
            dismissButton = { TextButton(onClick = { showPermanentDeleteDialog.value = null }) { Text("Cancel") } },
        )
    }

    // Empty the trash.
    if (showClearTrashDialog.value) {
        // Confirm closes the dialog first, then clears the trash on IO.
        AlertDialog(
            onDismissRequest = { showClearTrashDialog.value = false },
            title = { Text("Empty trash?") },
            text = { Text("All notes in the trash will be deleted for good.") },
            confirmButton = {
                TextButton(onClick = {
                    showClearTrashDialog.value = false
                    scope.launch(Dispatchers.IO) {
                        deleteTrashedNotes(noteDao, context, scope, isInTrash, currentFolderPath, notes, allFolderPaths)
                    }
                }) { Text("Empty trash") }
            },
            dismissButton = { TextButton(onClick = { showClearTrashDialog.value = false }) { Text("Cancel") } },
        )
    }

    // The LAN import banner's dialog: the server is switched on in Settings.
    if (showLanDialog.value) {
        // "Open Settings" closes the dialog before navigating; "Don't show again" stores the
        // dismissal in Preferences.
        AlertDialog(
            onDismissRequest = { showLanDialog.value = false },
            title = { Text("Transfer over Wi-Fi") },
            text = {
                Text(
                    "Turn on the LAN server in Settings, then open the address it shows in a browser " +
                        "on your computer to upload PDFs and download your notes."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showLanDialog.value = false
                    onOpenSettings()
                }) { Text("Open Settings") }
            },
            dismissButton = {
                TextButton(onClick = {
                    Preferences.lanBannerDismissed = true
                    showLanDialog.value = false
                }) { Text("Don't show again") }
            },
        )
    }

    // The beta notice, opened from the tag beside the title.
    if (showBetaDialog.value) {
        // Only an OK button; a dismiss request also closes it.
        AlertDialog(
            onDismissRequest = { showBetaDialog.value = false },
            title = { Text("Milavia is in beta") },
            text = {
                Text(
                    "Some things may not work as expected yet. If you run into any issues, let us " +
                        "know via support@mail.example."
                )
            },
            confirmButton = {
                TextButton(onClick = { showBetaDialog.value = false }) { Text("OK") }
            },
        )
    }
}
