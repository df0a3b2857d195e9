/*
 * Shows the selection overlay only while the selection is SELECTED or DRAGGING and a bitmap
 * exists. It draws a white toolbar with delete, copy and cut buttons above the selected bitmap,
 * which has a grey border. Both are placed at the bitmap's screen position plus the current drag
 * delta from selectionState. Dragging the image reports a start, a running cumulative offset and a
 * finish through the callbacks. The overlay moves only when the caller writes that offset back
 * into selectionState's drag deltas.
 */
package app.milavia.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.milavia.editor.SelectionPhase
import app.milavia.editor.SelectionState
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Renders the selection UI: a floating context menu plus the draggable selection image.
 */
@Composable
fun SelectionOverlay(
    selectionState: SelectionState,
    onDelete: () -> Unit,
    onCopy: () -> Unit,
    onCut: () -> Unit,
    onDragStarted: () -> Unit,
    onDragDelta: (Float, Float) -> Unit,
    onDragFinalized: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val phase = selectionState.phase
    val bitmap = selectionState.selectedBitmap
    // Any other phase, or a missing bitmap, composes nothing, so no toolbar or image appears.
    if ((phase != SelectionPhase.SELECTED && phase != SelectionPhase.DRAGGING) || bitmap == null) {
        return
    }

    // Density is needed to turn the toolbar's 44.dp lift into pixels, because the offset lambda
    // works in pixels.
    val density = LocalDensity.current
    // The toolbar and the image both add the same drag delta to these positions, so they move
    // together during a drag.
    val screenX = selectionState.bitmapScreenX
    val screenY = selectionState.bitmapScreenY
    val dragX = selectionState.dragDeltaX
    val dragY = selectionState.dragDeltaY

    Box(modifier = modifier.fillMaxSize()) {
        Surface(
            modifier = Modifier.offset {
                // The toolbar sits 44dp above the image, which leaves about 4dp above the 40dp
                // buttons. Its y is clamped at 0 so it stays on screen. For example, with screenY
                // 30px, dragY 0 and a density of 2, 30 − 88 = −58 becomes 0, and the toolbar
                // overlaps the image. The x coordinate is not clamped.
                IntOffset(
                    x = (screenX + dragX).roundToInt(),
                    y = (screenY + dragY - with(density) { 44.dp.toPx() }).roundToInt().coerceAtLeast(0),
                )
            },
            shape = RoundedCornerShape(4.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                IconButton(onClick = onDelete, modifier = Modifier.size(40.dp)) {
                    Icon(
                        imageVector = Icons.Outlined.Delete,
                        contentDescription = "Delete selection",
                        tint = Color.DarkGray,
                    )
                }
                IconButton(onClick = onCopy, modifier = Modifier.size(40.dp)) {
                    Icon(
                        imageVector = Icons.Outlined.ContentCopy,
                        contentDescription = "Copy selection",
                        tint = Color.DarkGray,
                    )
                }
                IconButton(onClick = onCut, modifier = Modifier.size(40.dp)) {
                    Icon(
                        imageVector = Icons.Outlined.ContentCut,
                        contentDescription = "Cut selection",
                        tint = Color.DarkGray,
                    )
                }
            }
        }

        // The image is declared after the Surface, so within the Box it draws on top. When the
        // clamp makes the two overlap, the image covers part of the toolbar.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Selected strokes",
            modifier = Modifier
                .offset {
                    IntOffset(
                        x = (screenX + dragX).roundToInt(),
                        y = (screenY + dragY).roundToInt(),
                    )
                }
                .border(1.dp, Color(0xFF888888))
                .pointerInput(Unit) {
                    // onDragDelta gets the total offset since the drag began, as updateDragDelta
                    // expects, not each event's increment.
                    var totalX = 0f
                    // pointerInput is keyed on Unit, so this gesture block keeps running across
                    // recompositions. That lets the totals carry over from event to event.
                    // onDragStart resets them for each new drag.
                    var totalY = 0f
                    // The running sum is reported, not each step. Drag steps of (5,0), (3,2) and
                    // (−1,0) produce onDragDelta(5,0), (8,2) and (7,2). Each change is consumed so
                    // other pointer handlers do not also act on it. Both end and cancel call
                    // onDragFinalized, so an interrupted drag is still finalized.
                    detectDragGestures(
                        onDragStart = { totalX = 0f; totalY = 0f; onDragStarted() },
                        onDragEnd = { onDragFinalized() },
                        onDragCancel = { onDragFinalized() },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            totalX += dragAmount.x
                            totalY += dragAmount.y
                            onDragDelta(totalX, totalY)
                        },
                    )
                }
        )
    }
}
