/*
 * Renders a one-row quick-sign toolbar from the mode, stroke width, pen style and page values it
 * is given, and keeps no state of its own. Every tap only calls a callback, so the caller must
 * update those values for the highlight or page label to change on the next recomposition. The
 * controls form three groups: a home button on the left, tool and stroke-size selectors in the
 * centre, and page navigation with undo and refresh on the right. Each selector marks itself as
 * selected with a 2dp black border, worked out by comparing its own value with the current
 * parameters.
 */
package app.milavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixNormal
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.milavia.editor.EditorMode
import app.milavia.editor.PenStyle
import com.elvario.PhosphorIcons
import com.elvario.phosphoricons.bold
import com.elvario.phosphoricons.bold.Circle
import com.elvario.phosphoricons.bold.PencilSimple
import com.elvario.phosphoricons.bold.PencilSimpleLine

/**
 * Single-line toolbar for quick-signing.
 *
 * Layout (left → right):
 *   [← Home]  [Draw] [Fountain] [Erase]  [S M L] size  |  [< N/T >]  [Undo] [Refresh]
 *
 * All controls visible on one line.
 * Black outline = selected.
 */
@Composable
fun QuickSignToolbar(
    mode: EditorMode,
    strokeWidth: Float,
    penStyle: PenStyle,
    pageIndex: Int,
    pageCount: Int,
    onBack: () -> Unit,
    onModeChange: (EditorMode) -> Unit,
    onPenStyleChange: (PenStyle) -> Unit,
    onStrokeWidthChange: (Float) -> Unit,
    onUndo: () -> Unit,
    onPageUp: () -> Unit,
    onPageDown: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    // SpaceBetween pushes the left and right groups to the edges and leaves the tool group between
    // them, all inside a fixed 48dp-high white bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(Color.White)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // --- Left: Back ---
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The home icon calls onBack, and its content description "Brieven" is the label that
            // accessibility services announce.
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.Filled.Home,
                    contentDescription = "Brieven",
                    tint = Color.Black,
                    modifier = Modifier.size(20.dp)
                )
            }
        }

        // --- Center: Tool selectors ---
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Pen
            IconButton(
                onClick = { onModeChange(EditorMode.DRAW); onPenStyleChange(PenStyle.BALLPEN) },
                modifier = if (mode == EditorMode.DRAW && penStyle == PenStyle.BALLPEN)
                    Modifier.border(2.dp, Color.Black, MaterialTheme.shapes.small) else Modifier
            ) {
                // The pen tap calls onModeChange(DRAW) and then onPenStyleChange(BALLPEN), in that
                // order. The border needs both values to match, so with mode ERASE and penStyle
                // BALLPEN this button shows no outline.
                Icon(PhosphorIcons.bold.PencilSimple, "Pen",
                    tint = Color.Black, modifier = Modifier.size(18.dp))
            }

            // Fountain
            IconButton(
                onClick = { onModeChange(EditorMode.DRAW); onPenStyleChange(PenStyle.FOUNTAIN) },
                modifier = if (mode == EditorMode.DRAW && penStyle == PenStyle.FOUNTAIN)
                    Modifier.border(2.dp, Color.Black, MaterialTheme.shapes.small) else Modifier
            ) {
                // The fountain button works the same way as the pen button but selects FOUNTAIN.
                // Because the two styles exclude each other, at most one of the two pen buttons is
                // outlined.
                Icon(PhosphorIcons.bold.PencilSimpleLine, "Fountain",
                    tint = Color.Black, modifier = Modifier.size(18.dp))
            }

            // Eraser
            IconButton(
                onClick = { onModeChange(EditorMode.ERASE) },
                modifier = if (mode == EditorMode.ERASE)
                    Modifier.border(2.dp, Color.Black, MaterialTheme.shapes.small) else Modifier
            ) {
                // The eraser tap changes only the mode and leaves penStyle as it was. While ERASE
                // is active, neither pen button is outlined, because both check for DRAW.
                Icon(Icons.Filled.AutoFixNormal, "Eraser",
                    tint = Color.Black, modifier = Modifier.size(18.dp))
            }

            // Stroke sizes
            listOf(2f to 6.dp, 4f to 10.dp, 8f to 14.dp).forEach { (size, iconSize) ->
                IconButton(
                    onClick = { onStrokeWidthChange(size) },
                    modifier = if (strokeWidth == size)
                        Modifier.border(2.dp, Color.Black, MaterialTheme.shapes.small) else Modifier
                ) {
                    // Each pair maps a stroke width to a dot size: 2f gives 6dp, 4f gives 10dp and
                    // 8f gives 14dp. The highlight uses exact Float equality, so a width such as
                    // 3f outlines no button. The label formats the Float, for example "Size 4.0".
                    Icon(PhosphorIcons.bold.Circle, "Size $size",
                        tint = Color.Black, modifier = Modifier.size(iconSize))
                }
            }
        }

        // --- Right: Page nav + Undo + Refresh ---
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Previous is disabled on the first page (pageIndex 0).
            IconButton(onClick = onPageUp, enabled = pageIndex > 0) {
                Icon(Icons.Filled.KeyboardArrowUp, "Previous", tint = Color.Black, modifier = Modifier.size(18.dp))
            }
            // The label shows a one-based page number, so pageIndex 0 of pageCount 3 reads "1/3".
            Text(
                text = "${pageIndex + 1}/$pageCount",
                color = Color.Gray,
                fontSize = 12.sp
            )
            // Next stays enabled while pageIndex < pageCount - 1, so with 3 pages it turns off at
            // index 2. With pageCount 0 or 1, both arrows are disabled at index 0.
            IconButton(onClick = onPageDown, enabled = pageIndex < pageCount - 1) {
                Icon(Icons.Filled.KeyboardArrowDown, "Next", tint = Color.Black, modifier = Modifier.size(18.dp))
            }

            // Undo and refresh are always enabled, and the toolbar never checks whether there is
            // anything to undo.
            IconButton(onClick = onUndo) {
                Icon(Icons.Filled.Undo, "Undo", tint = Color.Black, modifier = Modifier.size(18.dp))
            }
            IconButton(onClick = onRefresh) {
                Icon(Icons.Filled.Refresh, "Refresh", tint = Color.Black, modifier = Modifier.size(18.dp))
            }
        }
    }
}
