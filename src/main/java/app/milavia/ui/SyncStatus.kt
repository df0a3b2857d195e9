/*
 * Renders a small icon-and-label sync indicator inside a row, picking one of four states from
 * MutableState values that syncNotes writes. The checks run in priority order: offline, then
 * syncing, then just finished, then idle, so being offline hides any in-progress or done state.
 * While syncing, the arrows icon spins and the label shows the live status text. When idle, the
 * caller's last-sync label appears beneath "Sync" if one is given.
 */
package app.milavia.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvario.PhosphorIcons
import com.elvario.phosphoricons.bold
import com.elvario.phosphoricons.bold.ArrowsClockwise
import com.elvario.phosphoricons.bold.Check
import com.elvario.phosphoricons.bold.CloudSlash

@Composable
fun RowScope.SyncStatus(
    isOnline: MutableState<Boolean>,
    isSyncing: MutableState<Boolean>,
    syncStatusText: MutableState<String>,
    syncDone: MutableState<Boolean>,
    lastSyncLabel: String?
) {
    // This is checked first, so a sync that is still running shows as Offline while isOnline is
    // false.
    if (!isOnline.value) {
        Icon(PhosphorIcons.bold.CloudSlash, null, Modifier.size(16.dp), Color(0xFFDC2626))
        Spacer(Modifier.width(4.dp))
        Text("Offline", color = Color(0xFFDC2626), fontSize = 12.sp)
    } else if (isSyncing.value) {
        val infiniteTransition = rememberInfiniteTransition(label = "sync")
        // The angle runs linearly from 0 to 360 degrees every 1000 ms and then restarts, so the
        // spin speed stays constant: at 500 ms the icon sits at 180 degrees. The transition is
        // only composed while this branch is active.
        val rotation by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(animation = tween(1000, easing = LinearEasing)),
            label = "syncRotation"
        )
        Icon(
            PhosphorIcons.bold.ArrowsClockwise,
            null,
            Modifier
                .size(16.dp)
                .graphicsLayer { rotationZ = rotation },
            Color.Gray
        )
        Spacer(Modifier.width(4.dp))
        Text(syncStatusText.value, color = Color.Gray, fontSize = 12.sp)
    } else if (syncDone.value) {
        Icon(
            PhosphorIcons.bold.Check,
            null,
            Modifier.size(16.dp),
            Color(0xFF065F46)
        )
        Spacer(Modifier.width(4.dp))
        Text("Done", color = Color(0xFF065F46), fontSize = 12.sp)
    } else {
        Icon(PhosphorIcons.bold.ArrowsClockwise, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Sync", fontSize = 12.sp)
            // A null label leaves only the "Sync" line in the column.
            if (lastSyncLabel != null) {
                Text(lastSyncLabel, color = Color.Gray, fontSize = 9.sp)
            }
        }
    }
}
