/*
 * Draws the tiles of the notes grid: one that starts a new note, one per note, and one per trashed
 * note. Each tile fills its cell's width at a 3:4 aspect ratio, so all three kinds line up as
 * equal cells. The tiles hold no note data of their own, and every action goes out through a
 * callback the caller supplies. The only state kept here is whether a NoteCard's menu is open. A
 * blank title shows as "Untitled" and a blank folder as "Home space", on note and trash tiles
 * alike.
 */
package app.milavia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.milavia.data.FolderUtils
import app.milavia.data.db.Note

/** The "+ New note" tile that starts the note grid. */
@Composable
internal fun LazyGridItemScope.NewNoteCard(onClick: () -> Unit) {
    // The whole card is the tap target, and the icon and label inside only decorate it. The
    // surfaceVariant container sets this tile apart from the note tiles, which keep the default
    // card colours.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3f / 4f)
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        // Centred on both axes, so the icon sits just above the label in the middle of the tile.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon has no description because the "New note" label below already names the
            // tile once the clickable card merges its children.
            Icon(
                Icons.Default.Add,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                "New note",
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** A note tile: title, folder, move to trash, and a menu with copy and move. */
@Composable
internal fun NoteCard(
    note: Note,
    onClick: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onMove: () -> Unit,
    isDeleting: Boolean,
) {
    // Each tile keeps its own menu flag through remember. It starts closed whenever the tile
    // enters composition, for example after scrolling back into view.
    var menuOpen by remember { mutableStateOf(false) }
    // While the note is being moved to trash, the tile is dimmed and taps are ignored, so it does
    // not open during the pending delete.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3f / 4f)
            .alpha(if (isDeleting) 0.4f else 1f)
            .clickable(enabled = !isDeleting, onClick = onClick),
    ) {
        // The title below takes weight(1f), so it fills all the height left over and pushes the
        // folder row to the bottom of the tile. A title longer than two lines ends in an ellipsis.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
        ) {
            // Title
            Text(
                text = note.title.ifBlank { "Untitled" },
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )

            // Folder name + actions (compact row)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The folder label takes whatever width the two buttons leave and is cut to one
                // line, so a long path never squeezes the buttons out of the row.
                Text(
                    text = note.folderPath.ifBlank { "Home space" },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The buttons take the tap themselves, so the card's click does not also open
                // the note.
                IconButton(onClick = onDelete, enabled = !isDeleting) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = "Move to trash",
                        tint = MaterialTheme.colorScheme.error,
                    )
                }
                // The Box gives the DropdownMenu an anchor, so the menu opens at the "More" button
                // rather than at the card's corner.
                Box {
                    IconButton(onClick = { menuOpen = true }, enabled = !isDeleting) {
                        Icon(Icons.Default.MoreVert, contentDescription = "More")
                    }
                    // Tapping outside the menu only closes it, and neither callback runs.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Each item closes the menu before calling its callback, so the menu is
                        // already shut whatever the callback goes on to do.
                        DropdownMenuItem(
                            text = { Text("Copy") },
                            onClick = { menuOpen = false; onCopy() },
                        )
                        DropdownMenuItem(
                            text = { Text("Move") },
                            onClick = { menuOpen = false; onMove() },
                        )
                    }
                }
            }
        }
    }
}

/** A tile in the trash: title, the folder it came from, restore and permanent delete. */
@Composable
internal fun TrashNoteCard(
    note: Note,
    onRestore: () -> Unit,
    onDeletePermanently: () -> Unit,
) {
    // Unlike NoteCard, this card has no clickable, so a trashed note cannot be opened. It can only
    // be restored or deleted through the two buttons.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3f / 4f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
        ) {
            Text(
                text = note.title.ifBlank { "Untitled" },
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The folder a restore returns the note to.
            Text(
                text = FolderUtils.fromTrashPath(note.folderPath).ifBlank { "Home space" },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // SpaceBetween puts Restore at the start edge and Delete at the end edge, with the
            // free space between them.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onRestore) { Text("Restore") }
                // Both buttons stay enabled, because this tile has no pending state like
                // NoteCard's isDeleting. A repeated tap reaches the callback again.
                TextButton(onClick = onDeletePermanently) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
