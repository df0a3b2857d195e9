/*
 * Renders the body of the note-list screen from state handed in by its creator, and reports user
 * actions by writing to MutableState holders such as the folder path and the LAN dialog flag.
 * invoke lays out a column from top to bottom: an optional breadcrumb, optional sub-folder chips,
 * and then either an empty-state panel or a grid of a new-note tile followed by note tiles. New
 * notes are created by launching createNoteInFolder's block in the given CoroutineScope. The
 * dialog, target and list holders are passed unchanged to FolderChips and NoteItemContent, which
 * share them with the owner of this class.
 */
package app.milavia.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.milavia.data.Preferences
import app.milavia.data.db.Note
import app.milavia.data.db.NoteDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The scaffold body of the note list: breadcrumb, sub-folder chips, and either the empty state
 * or the note grid with the one-time LAN banner above it.
 */
internal class NoteListContent(
    private val noteDao: NoteDao,
    private val scope: CoroutineScope,
    private val currentFolderPath: MutableState<String>,
    private val isInTrash: Boolean,
    private val showSidebar: Boolean,
    private val childFolderNames: List<String>,
    private val notes: MutableState<List<Note>>,
    private val topLevelFolderNames: List<String>,
    private val deletingNoteId: MutableState<String?>,
    private val deleteFolderTarget: MutableState<String?>,
    private val lanServerRunning: State<Boolean>,
    private val showLanDialog: MutableState<Boolean>,
    private val context: Context,
    private val showPermanentDeleteDialog: MutableState<Note?>,
    private val copyNoteTarget: MutableState<Note?>,
    private val moveNoteTarget: MutableState<Note?>,
    private val allFolderPaths: MutableState<List<String>>,
    private val showCreateFolderDialog: MutableState<Boolean>,
    private val onNoteClick: (String) -> Unit,
    private val onNewNote: (String) -> Unit,
) {
    /**
     * FlowRow below is why ExperimentalLayoutApi has to be opted into here.
     */
    @OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The incoming padding is applied to the whole column, so every section below stays inside
        // the space it leaves free.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Breadcrumb is hidden in the sidebar layout until a sub-folder is entered
            // (the sidebar itself already shows the top-level folders).
            if (!isInTrash && (!showSidebar || currentFolderPath.value.contains("/"))) {
                // With the sidebar, a path without a slash hides the breadcrumb: "Work" shows
                // none, while "Work/Drafts" shows it. showRoot is true only without the sidebar.
                // onNavigate replaces the path value, which recomposes this body for the new
                // folder.
                BreadcrumbRow(
                    pathStr = currentFolderPath.value,
                    showRoot = !showSidebar,
                    onNavigate = { newPath -> currentFolderPath.value = newPath },
                )
            }

            // Sub-folders (hidden in trash view). In the sidebar layout we only show
            // sub-folder chips after the user has navigated into a folder, since the
            // sidebar already lists the top-level folders.
            val showSubfolderChips = !isInTrash &&
                (!showSidebar || currentFolderPath.value.isNotEmpty())
            // This test differs from the breadcrumb's: chips need only a non-empty path, so in the
            // sidebar layout at "Work" the chips appear but the breadcrumb does not.
            if (showSubfolderChips) {
                // FlowRow wraps the chips onto extra lines when they overflow the width, keeping
                // 8dp gaps both across and down.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tapping a chip only navigates; a long press stores the child's full path in
                    // deleteFolderTarget. The trailing chip is always present, so a folder can be
                    // created even when there are no sub-folders.
                    FolderChips(childFolderNames, currentFolderPath, deleteFolderTarget, showCreateFolderDialog)(this)
                }
            }

            // Note list — empty state or grid
            if (childFolderNames.isEmpty() && notes.value.isEmpty()) {
                // The empty panel appears only when there are neither child folders nor notes. A
                // folder that has sub-folders but no notes takes the grid branch instead, which
                // then shows just the new-note tile outside the trash.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The trash test comes first, so an empty trash never shows the welcome text
                    // or a New note button. The welcome branch needs both an empty path and no
                    // top-level folders.
                    if (isInTrash) {
                        Text("Trash is empty", style = MaterialTheme.typography.bodyLarge)
                    } else if (currentFolderPath.value.isEmpty() && topLevelFolderNames.isEmpty()) {
                        // First run — no folders and no notes at the root level
                        Text(
                            "Welcome to Milavia",
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            "A handwriting app for e-ink tablets, currently in beta.",
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                            color = Color.Gray,
                            modifier = Modifier.padding(horizontal = 32.dp),
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        // Paragraph with an inline (+) icon
                        val paragraph = buildAnnotatedString {
                            append("Use the ")
                            // The id "plusCircle" must equal the key in the inlineContent map
                            // below, or no icon is drawn in its place.
                            appendInlineContent("plusCircle", "[+]")
                            append(" button on the left to create Spaces and organise your notes, or create your first note right here in the Home space.")
                        }
                        Text(
                            paragraph,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                            color = Color.Gray,
                            modifier = Modifier.padding(horizontal = 32.dp),
                            inlineContent = mapOf(
                                "plusCircle" to InlineTextContent(
                                    Placeholder(16.sp, 16.sp, PlaceholderVerticalAlign.TextCenter),
                                ) {
                                    // The icon fills a 16sp by 16sp placeholder, so it scales with
                                    // the text size. contentDescription is null, which leaves the
                                    // "[+]" alternate text in the string as its textual form.
                                    Icon(Icons.Default.AddCircle, contentDescription = null)
                                },
                            ),
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        // createNoteInFolder is called inside the click handler and returns the
                        // suspend block that launch runs. The creation therefore lives in scope
                        // and is not tied to this composable.
                        Button(onClick = {
                            scope.launch(block = createNoteInFolder(noteDao, currentFolderPath, onNewNote))
                        }) {
                            Text("New note")
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            "If you run into any issues, let us know via support@mail.example.",
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                            color = Color.Gray,
                            modifier = Modifier.padding(horizontal = 32.dp),
                        )
                    } else {
                        // This branch covers a non-trash view with an empty current folder, or the
                        // root when top-level folders exist but the root holds nothing. Its button
                        // uses the same creation path as the welcome screen.
                        Text(
                            "This space is empty",
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color.Gray,
                        )
                        Spacer(modifier = Modifier.height(20.dp))
                        // The path holder is passed rather than its current value, as in the
                        // welcome button.
                        Button(onClick = {
                            scope.launch(block = createNoteInFolder(noteDao, currentFolderPath, onNewNote))
                        }) {
                            Text("New note")
                        }
                    }
                }
            } else {
                // One-time LAN import banner
                if (notes.value.size >= 2 && !Preferences.lanBannerDismissed && !isInTrash && !lanServerRunning.value) {
                    // All four conditions must hold. With one note the banner stays hidden, and it
                    // also disappears while the LAN server runs. Tapping it only sets
                    // showLanDialog. Nothing here writes Preferences.lanBannerDismissed. The
                    // banner sits outside the grid, so it stays fixed while the tiles scroll.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .clickable { showLanDialog.value = true },
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF0F7FF)),
                    ) {
                        // The banner is text only, and the whole card carries the click.
                        Text(
                            "Transfer notes from your computer over Wi-Fi",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                }
                // Adaptive computes the column count as (available width + 12dp) / (150dp + 12dp),
                // with a minimum of one. For example, 600dp minus 32dp of padding gives (568 + 12)
                // / 162, which is 3 columns. Note tiles are keyed by note id, so ids must be
                // unique within the list, because a lazy grid rejects duplicate keys. Each note
                // tile gets the whole list, its index and the notes holder itself.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 150.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // "+" new‑note tile
                    if (!isInTrash) {
                        // The fixed key "new_note" keeps this tile's identity apart from the
                        // id-keyed note tiles when the list changes. The tile is left out in the
                        // trash, so no note can be created from there.
                        item(key = "new_note") {
                            // This tile gets the same inputs as the empty-state buttons: the path
                            // holder, the DAO, the onNewNote callback and the scope.
                            NewNoteItem(currentFolderPath, noteDao, onNewNote, scope)
                        }
                    }

                    // Note tiles
                    items(notes.value.size, key = { notes.value[it].id }) { index ->
                        NoteItemContent(
                            notes.value, isInTrash, scope, noteDao, currentFolderPath, context,
                            onNoteClick, notes, allFolderPaths, showPermanentDeleteDialog,
                            copyNoteTarget, deletingNoteId, moveNoteTarget,
                        )(this, index)
                    }
                }
            }
        }
    }
}
