/*
 * Draws the update banner by collecting four StateFlows from InAppUpdateManager and choosing its
 * text, buttons and progress bar from their current values. The buttons only call into the
 * manager. The banner changes only when those flows change.
 */
package app.milavia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.milavia.data.InAppUpdateManager

/**
 * The app update prompt, from InAppUpdateManager's state: offered (Update / Later), downloading
 * (progress), downloaded (Install). Draws nothing when there is no update.
 */
@Composable
internal fun UpdatePrompt() {
    val updateAvailable by InAppUpdateManager.updateAvailable.collectAsState()
    val updateDownloading by InAppUpdateManager.updateDownloading.collectAsState()
    val downloadProgress by InAppUpdateManager.downloadProgress.collectAsState()
    val updateReady by InAppUpdateManager.updateReady.collectAsState()
    // If all three flags are false the banner is not drawn; downloadProgress on its own never
    // makes it appear.
    if (!updateAvailable && !updateDownloading && !updateReady) return

    Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    when {
                        updateReady -> "Update downloaded"
                        updateDownloading -> "Downloading update…"
                        else -> "A new version of Milavia is available"
                    },
                    modifier = Modifier.weight(1f),
                )
                if (updateReady) {
                    TextButton(onClick = { InAppUpdateManager.completeUpdate() }) { Text("Install") }
                } else if (updateAvailable) {
                    TextButton(onClick = { InAppUpdateManager.dismissUpdate() }) { Text("Later") }
                    TextButton(onClick = { InAppUpdateManager.startUpdate() }) { Text("Update") }
                }
            }
            if (updateDownloading) {
                // The progress lambda reads the collected value on each draw;
                // LinearProgressIndicator expects a fraction from 0 to 1, so 0.5 fills half the
                // bar.
                LinearProgressIndicator(progress = { downloadProgress }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
