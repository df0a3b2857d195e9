/*
 * Renders the crumbs from FolderUtils.breadcrumbs in one horizontally scrolling row, separated by
 * ›, and passes a tapped crumb's path to onNavigate.
 */
package app.milavia.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.milavia.data.FolderUtils

/**
 * The path of the open folder as crumbs; each crumb but the last navigates to its folder. Without
 * [showRoot] the "Home" crumb is left out.
 */
@Composable
internal fun BreadcrumbRow(pathStr: String, showRoot: Boolean, onNavigate: (String) -> Unit) {
    // drop(1) removes whatever comes first in the list; on an empty list both branches give an
    // empty row.
    val crumbs = FolderUtils.breadcrumbs(pathStr).let { if (showRoot) it else it.drop(1) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The i > 0 check puts a separator before every crumb but the first.
        crumbs.forEachIndexed { i, (name, path) ->
            if (i > 0) Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The last crumb is plain text, not a button; with a single crumb there is no
            // separator and nothing to tap.
            if (i == crumbs.lastIndex) {
                Text(name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(12.dp))
            } else {
                TextButton(onClick = { onNavigate(path) }) { Text(name) }
            }
        }
    }
}
