/*
 * Fills the title slot from two inputs: isInTrash picks a plain "Trash" label, and otherwise the
 * app name is drawn next to a small tinted Beta tag. The tag only ever sets the shared
 * showBetaDialog flag to true. It never sets the flag back to false, so whoever holds that
 * MutableState and shows the dialog must reset it.
 */
package app.milavia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Title slot of the Notes list top app bar: "Trash", or the app name with a Beta tag. */
internal class TopAppBarTitle(
    private val isInTrash: Boolean,
    private val showBetaDialog: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        if (isInTrash) {
            Text("Trash")
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Milavia")
                Spacer(Modifier.width(8.dp))
                // Tapping the tag opens the beta notice.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    modifier = Modifier.clickable { showBetaDialog.value = true },
                ) {
                    // The padding sits inside the Surface, so the tinted box grows around the
                    // text; because clickable is on the Surface, that whole box is the tap target.
                    Text(
                        "Beta",
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}
