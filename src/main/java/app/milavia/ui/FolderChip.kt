/*
 * Two chips for the folder row, both without state of their own: FolderChip draws a name inside a
 * rounded, outlined surface and passes tap and long press to the caller's callbacks, while
 * AddFolderChip is an assist chip that shows only a plus icon.
 */
package app.milavia.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A sub-folder chip: a tap opens the folder, a long press asks to delete it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FolderChip(name: String, onClick: () -> Unit, onLongClick: () -> Unit) {
    // The gesture modifier sits on the Surface, so the whole outlined area, padding included,
    // takes both gestures. A long press fires only onLongClick, not onClick as well.
    Surface(
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(name, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** The trailing chip that opens the create-folder dialog. */
@Composable
internal fun AddFolderChip(onClick: () -> Unit) {
    // The icon is the chip's only label, so its content description is the only text a screen
    // reader gets for this chip.
    AssistChip(
        onClick = onClick,
        label = { Icon(Icons.Default.Add, contentDescription = "New space") },
    )
}
