/*
 * Renders the label inside a deactivate button, showing a small progress spinner instead of the
 * text while the shared deactivating flag is true.
 */
package app.milavia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.DeactivateButtonContent(deactivating: MutableState<Boolean>) {
    // Reading the state value here means the row recomposes whenever the flag flips.
    if (deactivating.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        Text("Deactivate")
    }
}
