/*
 * Draws one horizontally scrollable editor toolbar from the values and callbacks held by
 * ToolbarContent. Apart from the remembered scroll position, date formatter and menu-open flag, it
 * keeps no state. Every tap is passed on through a callback, and the highlights change only when
 * the caller recomposes with new values. The bar has three groups: navigation with the title and
 * creation date, drawing tools whose borders follow mode, penStyle and strokeWidth, and page
 * controls with actions. It must be called from a BoxWithConstraintsScope so the row can read the
 * available width.
 */
package app.milavia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.milavia.editor.EditorMode
import app.milavia.editor.PenStyle

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each highlight, label and visibility choice is worked out only from these constructor values at
 * composition time. Nothing here changes them, so a callback has a visible effect only once the
 * caller supplies updated values.
 */
class ToolbarContent(
    private val onBack: () -> Unit,
    private val onTitleClick: () -> Unit,
    private val createdAt: Long,
    private val title: String,
    private val onModeChange: (EditorMode) -> Unit,
    private val onPenStyleChange: (PenStyle) -> Unit,
    private val mode: EditorMode,
    private val penStyle: PenStyle,
    private val isBooxDevice: Boolean,
    private val hasClipboard: Boolean,
    private val onPaste: () -> Unit,
    private val onStrokeWidthChange: (Float) -> Unit,
    private val strokeWidth: Float,
    private val onPageUp: () -> Unit,
    private val currentPage: Int,
    private val totalPages: Int,
    private val onPageDown: () -> Unit,
    private val snapToPage: Boolean,
    private val onSnapToPageToggle: () -> Unit,
    private val onBackgroundSettings: () -> Unit,
    private val onUndo: () -> Unit,
    private val onDeletePage: () -> Unit,
    private val onRefresh: () -> Unit,
    private val hasPdfBackground: Boolean,
    private val isSyncedNote: Boolean,
    private val onTogglePdfBackground: () -> Unit,
    private val onShowVersions: () -> Unit,
    private val pdfBackgroundVisible: Boolean,
) {
    
/**
 * As an operator the instance can be called like a function inside a BoxWithConstraints block. The
 * scope is needed to read maxWidth.
 */
@Composable
operator fun invoke(scope: BoxWithConstraintsScope) = with(scope) {
    // The scroll position is remembered across recompositions, so a toolbar wider than the screen
    // keeps its offset while values change.
    val horizontalScroll = rememberScrollState()
    val maxWidthThreshold = maxWidth  // row is at least as wide as the available space
    // With widthIn(min = maxWidth) and SpaceBetween, narrow content still pushes the three groups
    // to the left, centre and right. Wide content makes the row grow past the screen, and
    // horizontalScroll lets the user reach the overflow.
    Row(
        modifier = Modifier
            .horizontalScroll(horizontalScroll)
            .widthIn(min = maxWidthThreshold)
            .fillMaxHeight()
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
            // --- LEFT: Navigation ---
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back button calls onBack and has no highlight state.
                IconButton(
                    onClick = { onBack() },
                ) { Text("←") }

                // Tappable title
                val dateFormat = remember { SimpleDateFormat("MMM d, yyyy  HH:mm", Locale.getDefault()) }
                // The click target is the whole column, so tapping the title or the date both call
                // onTitleClick. The formatter above is created once, with the default locale at
                // first composition, and turns createdAt (epoch milliseconds) into the date line.
                Column(
                    modifier = Modifier
                        .clickable { onTitleClick() }
                        .padding(horizontal = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Title row
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Titles longer than 30 characters are cut and given a suffix. For
                        // example, a 35-character title becomes its first 30 characters plus
                        // "...", 33 in all, while a title of exactly 30 is shown unchanged.
                        val displayTitle = if (title.length > 30) title.take(30) + "..." else title
                        // A single line with no wrapping and Ellipsis clips the title again if
                        // even the shortened text does not fit.
                        Text(displayTitle, color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                    }                    

                    // Date/time row (below the title)
                    Text(
                        dateFormat.format(Date(createdAt)),
                        color = Color.Gray,
                        fontSize = 11.sp
                    )


                }
            }

            // --- CENTER: Tools ---
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Pen - selects Draw mode + BallPen
                IconButton(
                    onClick = { onModeChange(EditorMode.DRAW); onPenStyleChange(PenStyle.BALLPEN) },
                    modifier = if (mode == EditorMode.DRAW && penStyle == PenStyle.BALLPEN)
                        Modifier.border(2.dp, Color.Black, MaterialTheme.shapes.small)
                    else Modifier
                ) { Text("✏️") }

                // Selects Draw mode + Fountain
                IconButton(
                    onClick = { onModeChange(EditorMode.DRAW); onPenStyleChange(PenStyle.FOUNTAIN) },
                    modifier = if (mode == EditorMode.DRAW && penStyle == PenStyle.FOUNTAIN)
                        Modifier.border(2.dp, Color.Black, MaterialTheme.shapes.small)
                    else Modifier
                ) { Text("🖍️") }

                // Eraser
                IconButton(
                    onClick = { onModeChange(EditorMode.ERASE) },
                    modifier = if (mode == EditorMode.ERASE)
                        Modifier.border(2.dp, Color.Black, MaterialTheme.shapes.small)
                    else Modifier
                ) { Text("🧹") }

                // Lasso
                IconButton(
                    onClick = { onModeChange(EditorMode.SELECT) },
                    modifier = if (mode == EditorMode.SELECT)
                        Modifier.border(2.dp, Color.Black, MaterialTheme.shapes.small)
                    else Modifier
                ) { Text("➿") }

                // Pan - hidden on Boox devices
                if (!isBooxDevice) {
                    // The Pan button is composed only when isBooxDevice is false. If PAN mode is
                    // set some other way, the stroke-width buttons below are still hidden.
                    IconButton(
                        onClick = { onModeChange(EditorMode.PAN) },
                        modifier = if (mode == EditorMode.PAN)
                            Modifier.border(2.dp, Color.Black, MaterialTheme.shapes.small)
                        else Modifier
                    ) { Text("✋") }
                }

                // Paste (only visible when clipboard has content)
                if (hasClipboard) {
                    // Paste has no selected state. It appears only while hasClipboard is true and
                    // just calls onPaste.
                    IconButton(onClick = { onPaste() }) { Text("📋") }
                }

                // Stroke width - hidden in Select and Pan modes
                if (mode != EditorMode.SELECT && mode != EditorMode.PAN) {
                    // Each pair links the width sent to onStrokeWidthChange to the diameter of its
                    // preview dot: 2f to 6dp, 4f to 10dp, 8f to 14dp. The border uses exact Float
                    // equality, so a strokeWidth such as 3f highlights none of the three.
                    listOf(2f to 6.dp, 4f to 10.dp, 8f to 14.dp).forEach { (width, circleSize) ->
                        IconButton(
                            onClick = { onStrokeWidthChange(width) },
                            modifier = if (strokeWidth == width)
                                Modifier.border(2.dp, Color.Black, MaterialTheme.shapes.small)
                            else Modifier
                        ) {
                            // A fixed 20dp box centres dots of different sizes, so all three
                            // buttons keep the same footprint.
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.size(20.dp)) {
                                Canvas(modifier = Modifier.size(circleSize)) {
                                    // With no radius or centre given, drawCircle fills the canvas,
                                    // so the dot's diameter equals circleSize.
                                    drawCircle(Color.Black)
                                }
                            }
                        }
                    }
                }
            }

            // --- RIGHT: Page + Actions ---
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Page navigation
                IconButton(onClick = { onPageUp() }, enabled = currentPage > 0) { Text("▲") }
                // currentPage is zero-based and is shown one-based: currentPage 0 with totalPages
                // 3 reads "1/3". The up arrow above is disabled only at page 0.
                Text("${currentPage + 1}/$totalPages", color = Color.Gray, fontSize = 12.sp)
                // The down arrow is always enabled, and what happens at the last page is left to
                // onPageDown.
                IconButton(onClick = { onPageDown() }) { Text("▼") }

                // Snap to Page toggle
                Box(
                    modifier = (if (snapToPage) Modifier.border(2.dp, Color.Black, MaterialTheme.shapes.small) else Modifier)
                        .clickable { onSnapToPageToggle() }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The Snap toggle shows its state in two ways: when on, it has a border and
                    // bold black text; when off, it has no border and normal grey text.
                    Text(
                        "Snap",
                        color = if (snapToPage) Color.Black else Color.Gray,
                        fontSize = 12.sp,
                        fontWeight = if (snapToPage) FontWeight.Bold else FontWeight.Normal
                    )
                }

                // Background settings
                IconButton(onClick = { onBackgroundSettings() }) { Text("🖼️") }

                // Actions
                IconButton(onClick = { onUndo() }) { Text("↩️") }
                // The delete button calls onDeletePage directly and asks for no confirmation here.
                IconButton(onClick = { onDeletePage() }) { Text("🗑️") }
                // Refresh, like undo above, just forwards to its callback.
                IconButton(onClick = { onRefresh() }) { Text("🔃") }

                // PDF / Versions menu (only show if relevant)
                if (hasPdfBackground || isSyncedNote) {
                    // The overflow menu appears only when at least one of its two entries would
                    // show, so it never opens empty. The Box gives the DropdownMenu the button's
                    // position as its anchor.
                    Box(contentAlignment = Alignment.TopStart) {
                        // The open flag is remembered inside this conditional branch. If both
                        // conditions become false, the state leaves composition, and the menu
                        // starts closed when it comes back.
                        var menuExpanded by remember { mutableStateOf(false) }
                        // Tapping the button only opens the menu; closing is handled by the
                        // dismiss callback and by each item.
                        IconButton(onClick = { menuExpanded = true }) { Text("⋮") }
                        // onDismissRequest runs on an outside tap or back press and resets the
                        // flag so the menu closes.
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false }
                        ) {
                            // The label depends on pdfBackgroundVisible, so the same item reads
                            // "Hide" or "Show" and always calls onTogglePdfBackground.
                            if (hasPdfBackground) {
                                DropdownMenuItem(
                                    text = { Text(if (pdfBackgroundVisible) "Hide PDF Background" else "Show PDF Background") },
                                    onClick = {
                                        onTogglePdfBackground()
                                        menuExpanded = false
                                    }
                                )
                            }
                            // Like the PDF item, Versions calls its callback and then clears
                            // menuExpanded, so the menu closes after every choice.
                            if (isSyncedNote) {
                                DropdownMenuItem(
                                    text = { Text("Versions") },
                                    onClick = {
                                        onShowVersions()
                                        menuExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
