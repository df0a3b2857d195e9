/*
 * Holds the editable state of a vertically scrolling, page-based handwriting canvas as Compose
 * snapshot state: tool settings, page backgrounds, scroll position, the committed stroke list and
 * an undo stack. Strokes are built through beginStroke, addPoint and endStroke, while erasing,
 * page deletion and external pushUndo calls add entries that undo() reverses by stroke id. Page
 * geometry comes from pageHeight, which the scroll, capacity and page-deletion methods all share
 * and which makes them do nothing while it is zero. Version preview needs stashCurrentStrokes
 * before loadStrokesForPreview, and then either restoreStashedStrokes or commitPreviewedVersion,
 * each of which clears the stash.
 */
package app.milavia.editor

import android.graphics.Color
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.milavia.data.db.StrokePoint
import kotlin.math.ceil
import kotlin.math.floor

class CanvasState {
    // Tool state
    var mode by mutableStateOf(EditorMode.DRAW)
    var strokeWidth by mutableFloatStateOf(2f)
    var strokeColor by mutableStateOf(Color.BLACK)
    var penStyle by mutableStateOf(PenStyle.BALLPEN)

    // Background state
    var backgroundType by mutableStateOf(BackgroundType.NONE)
    var lineSpacingLevel by mutableIntStateOf(LineSpacing.DEFAULT_LEVEL)
    var showDate by mutableStateOf(false)
    var hasPdfBackground by mutableStateOf(false)
    /**
     * Keys are zero-based page indices; a page without an entry falls back to defaultBackground
     * through getPageBackground, and deletePage and undoDeletePage renumber the keys.
     */
    val pageBackgrounds = mutableMapOf<Int, PageBackgroundConfig>()
    var defaultBackground by mutableStateOf(PageBackgroundConfig())

    // Version preview state
    var isPreviewingVersion by mutableStateOf(false)

    // Scroll and viewport
    var scrollOffsetY by mutableFloatStateOf(0f)
    var viewportWidth by mutableIntStateOf(0)
    var viewportHeight by mutableIntStateOf(0)

    // Document state
    var pageCount by mutableIntStateOf(1)

    var pendingScrollPage: Int = -1
    var fixedPageCount by mutableStateOf(false) // when true, ensureCapacity/scrollBy won't grow pageCount
    /**
     * Undo entries find strokes here by id, so ids must stay stable across copies made by scaling
     * or page deletion.
     */
    val strokes = mutableStateListOf<InMemoryStroke>()
    /**
     * The last element is the most recent operation; undo() pops from the end.
     */
    private val undoStack = mutableListOf<UndoOperation>()
    /**
     * The stroke being drawn lives only here until endStroke moves it into strokes.
     */
    var currentStroke: InMemoryStroke? = null
        private set
    /**
     * Deleted pages have a single level of undo: each deletePage overwrites these three fields.
     */
    private var deletedPageStrokes: List<InMemoryStroke>? = null
    private var deletedPageIndex: Int = 0
    private var deletedPageBackground: PageBackgroundConfig? = null
    var hasLocalChanges = false

    // Stashed current strokes while previewing an old version
    private var stashedStrokes: List<InMemoryStroke>? = null
    private var stashedUndoStack: List<UndoOperation>? = null
    private var stashedPageBackgrounds: Map<Int, PageBackgroundConfig>? = null
    private var stashedDefaultBackground: PageBackgroundConfig? = null
    private var stashedPageCount: Int? = null
    private var stashedHasLocalChanges: Boolean? = null

    // Stored canvas dimensions; a positive height overrides the viewport height as page height
    var storedCanvasWidth: Int = 0
    var storedCanvasHeight: Int = 0

    /**
     * With storedCanvasHeight 0 and viewportHeight 1200, pages are 1200 high; a stored height of
     * 1500 wins over any viewport.
     */
    val pageHeight: Float
        get() = if (storedCanvasHeight > 0) storedCanvasHeight.toFloat() else viewportHeight.toFloat()
    /**
     * Zero-based and truncated: scrollOffsetY 2500 with pageHeight 1000 gives page 2.
     */
    val currentPage: Int
        get() = if (pageHeight > 0f) (scrollOffsetY / pageHeight).toInt() else 0
    val documentHeight: Float get() = pageCount * pageHeight

    fun beginStroke() {
        // Replaces any unfinished stroke without committing it.
        currentStroke = InMemoryStroke(
            strokeWidth = strokeWidth,
            color = strokeColor,
            penStyle = penStyle
        )
    }

    fun addPoint(x: Float, y: Float, pressure: Float = 1f) {
        // Does nothing when no stroke has been begun.
        currentStroke?.points?.add(StrokePoint(x, y, pressure))
    }

    fun endStroke() {
        val stroke = currentStroke ?: return
        // Strokes with fewer than two points, such as a single tap, are dropped and leave no undo
        // entry.
        if (stroke.points.size >= 2) {
            strokes.add(stroke)
            undoStack.add(UndoOperation.AddStroke(stroke.id))
            hasLocalChanges = true
        }
        currentStroke = null
    }

    fun cancelStroke() {
        currentStroke = null
    }

    /**
     * Only records the operation; the caller must already have applied the change it describes.
     */
    fun pushUndo(operation: UndoOperation) {
        undoStack.add(operation)
        hasLocalChanges = true
    }

    fun undo(): Boolean {
        if (undoStack.isEmpty()) return false
        hasLocalChanges = true
        val operation = undoStack.removeAt(undoStack.lastIndex)
        when (operation) {
            is UndoOperation.AddStroke -> {
                // Every stroke with that id is removed.
                strokes.removeAll { it.id == operation.strokeId }
            }
            is UndoOperation.MoveStrokes -> {
                for (stroke in strokes) {
                    val originalPoints = operation.originalPoints[stroke.id]
                    if (originalPoints != null) {
                        stroke.points.clear()
                        // Copies are inserted so that later edits to the stroke do not alter the
                        // points held by the undo entry.
                        stroke.points.addAll(originalPoints.map { it.copy() })
                    }
                }
            }
            is UndoOperation.DeleteStrokes -> {
                // Restored strokes are appended at the end of the list, so they now draw after all
                // other strokes.
                strokes.addAll(operation.strokes)
            }
            is UndoOperation.PasteStrokes -> {
                strokes.removeAll { it.id in operation.strokeIds.toSet() }
            }
        }
        return true
    }

    /**
     * Resetting storedCanvasHeight to 0 makes pageHeight follow viewportHeight again; backgrounds
     * and the delete-page undo are left untouched.
     */
    fun clear() {
        strokes.clear()
        undoStack.clear()
        pageCount = 1
        scrollOffsetY = 0f
        storedCanvasHeight = 0
    }

    fun deletePage(pageIndex: Int) {
        if (pageHeight <= 0f) return
        val pageTop = pageIndex * pageHeight
        val pageBottom = (pageIndex + 1) * pageHeight

        // Only strokes lying wholly inside the page count as its content: with pageHeight 1000 and
        // pageIndex 1, every point must have y in [1000, 2000). A stroke crossing a page edge
        // stays in place.
        val pageStrokes = strokes.filter { stroke ->
            if (stroke.points.isEmpty()) return@filter false
            stroke.points.minOf { it.y } >= pageTop && stroke.points.maxOf { it.y } < pageBottom
        }

        deletedPageStrokes = pageStrokes.map { s ->
            s.copy(points = s.points.map { p -> p.copy() }.toMutableList())
        }
        deletedPageIndex = pageIndex

        // Remove these strokes and their undo operations
        val deletedIds = pageStrokes.map { it.id }.toSet()
        strokes.removeAll { it.id in deletedIds }
        // Removing their AddStroke entries keeps undo() from targeting them; they come back only
        // through undoDeletePage.
        undoStack.removeAll { it is UndoOperation.AddStroke && it.strokeId in deletedIds }

        // Shift later strokes up by one page height
        for (stroke in strokes) {
            // Only strokes starting below the deleted page move up, so a stroke that begins above
            // pageBottom is not shifted.
            if (stroke.points.minOf { it.y } >= pageBottom) {
                for (i in stroke.points.indices) {
                    val p = stroke.points[i]
                    stroke.points[i] = p.copy(y = p.y - pageHeight)
                }
            }
        }

        // Remove page-specific background and shift higher page indices down
        deletedPageBackground = pageBackgrounds.remove(pageIndex)
        // Deleting page 2 from backgrounds on pages {0, 2, 3} drops 2 and renumbers 3 as 2.
        val shifted = mutableMapOf<Int, PageBackgroundConfig>()
        for ((idx, config) in pageBackgrounds) {
            shifted[if (idx > pageIndex) idx - 1 else idx] = config
        }
        pageBackgrounds.clear()
        pageBackgrounds.putAll(shifted)

        // Never below 1, even when the only page is deleted.
        pageCount = (pageCount - 1).coerceAtLeast(1)
        hasLocalChanges = true
        // Clamp scroll to new max
        val maxScroll = ((pageCount - 1) * pageHeight).coerceAtLeast(0f)
        scrollOffsetY = scrollOffsetY.coerceIn(0f, maxScroll)
    }

    fun undoDeletePage(): Boolean {
        // Returns false when no page deletion is pending; the saved strokes are kept if pageHeight
        // is not yet known.
        val saved = deletedPageStrokes ?: return false
        val insertedPageIndex = deletedPageIndex
        if (pageHeight <= 0f) return false
        val insertionY = insertedPageIndex * pageHeight

        // Shift existing strokes down to make room
        for (stroke in strokes) {
            // Strokes starting at or below the restored page's top move down one page to make
            // room, which mirrors the upward shift in deletePage.
            if (stroke.points.minOf { it.y } >= insertionY) {
                for (i in stroke.points.indices) {
                    val p = stroke.points[i]
                    stroke.points[i] = p.copy(y = p.y + pageHeight)
                }
            }
        }

        // Re-insert the deleted page strokes
        strokes.addAll(saved)
        // Each restored stroke becomes individually undoable again.
        undoStack.addAll(saved.map { UndoOperation.AddStroke(it.id) })

        // Shift page backgrounds down for indices >= insertedPageIndex
        val shifted = mutableMapOf<Int, PageBackgroundConfig>()
        for ((idx, config) in pageBackgrounds) {
            shifted[if (idx >= insertedPageIndex) idx + 1 else idx] = config
        }
        pageBackgrounds.clear()
        pageBackgrounds.putAll(shifted)
        deletedPageBackground?.let { pageBackgrounds[insertedPageIndex] = it }

        // Grows even when fixedPageCount is set.
        pageCount++
        deletedPageStrokes = null
        deletedPageBackground = null
        return true
    }

    fun getPageBackground(pageIndex: Int): PageBackgroundConfig {
        return pageBackgrounds[pageIndex] ?: defaultBackground
    }

    fun hasDeletePageUndo(): Boolean = deletedPageStrokes != null

    fun clearDeletePageUndo() {
        deletedPageStrokes = null
    }

    fun eraseStrokeAt(x: Float, y: Float, radius: Float = 8f): Boolean {
        // Takes the first stroke in list order with any stored point within radius; only points
        // are tested, not the segments between them. A point 3 right and 4 below the touch is 5
        // away and hits with the default radius of 8.
        val hitStroke = strokes.firstOrNull { stroke ->
            stroke.points.any { pt ->
                val dx = pt.x - x
                val dy = pt.y - y
                dx * dx + dy * dy <= radius * radius
            }
        } ?: return false
        val deleted = hitStroke.copy(
            points = hitStroke.points.map { it.copy() }.toMutableList()
        )
        strokes.remove(hitStroke)
        // Only remove the AddStroke marker for this stroke; the DeleteStrokes entry restores it on undo.
        undoStack.removeAll { it is UndoOperation.AddStroke && it.strokeId == hitStroke.id }
        // Each erased stroke is a separate undo entry holding a deep copy.
        undoStack.add(UndoOperation.DeleteStrokes(listOf(deleted)))
        hasLocalChanges = true
        return true
    }

    fun loadStrokes(loadedStrokes: List<InMemoryStroke>) {
        strokes.clear()
        undoStack.clear()
        strokes.addAll(loadedStrokes)
        // Every loaded stroke gets an AddStroke entry, so undo can remove loaded strokes one at a
        // time while hasLocalChanges starts false.
        undoStack.addAll(loadedStrokes.map { UndoOperation.AddStroke(it.id) })
        hasLocalChanges = false
        recalculatePageCount()
    }

    fun scaleAllStrokes(scale: Float) {
        if (scale == 1f) return
        // With scale 0.5, a point (200, 800) on a stroke of width 4 becomes (100, 400) with width
        // 2; ids are kept so AddStroke entries still match. currentStroke is not scaled.
        val scaled = strokes.map { s ->
            s.copy(
                points = s.points.map { p ->
                    p.copy(x = p.x * scale, y = p.y * scale)
                }.toMutableList(),
                strokeWidth = s.strokeWidth * scale
            )
        }
        strokes.clear()
        strokes.addAll(scaled)
        // Undo entries keep points and stroke copies, so they are scaled the same way.
        for (i in undoStack.indices) {
            val op = undoStack[i]
            if (op is UndoOperation.MoveStrokes) undoStack[i] = op.copy(originalPoints = op.originalPoints.mapValues { (_, points) ->
                points.map { p -> p.copy(x = p.x * scale, y = p.y * scale) }
            })
            if (op is UndoOperation.DeleteStrokes) undoStack[i] = op.copy(strokes = op.strokes.map { s ->
                s.copy(points = s.points.map { p -> p.copy(x = p.x * scale, y = p.y * scale) }.toMutableList(), strokeWidth = s.strokeWidth * scale)
            })
        }
        recalculatePageCount()
    }

    fun scrollBy(deltaY: Float) {
        if (pageHeight <= 0f) return
        // Example with pageHeight 1000, pageCount 2 and offset 900: a delta of 300 gives 1200,
        // which exceeds 1000, so pageCount becomes 3 and the offset stays 1200. With
        // fixedPageCount the offset clamps to the top of the last page.
        val newOffset = (scrollOffsetY + deltaY).coerceAtLeast(0f)
        // Ensure page count covers the scroll target
        if (!fixedPageCount) {
            while (newOffset > (pageCount - 1) * pageHeight) {
                pageCount++
            }
        }
        val maxScroll = ((pageCount - 1) * pageHeight).coerceAtLeast(0f)
        scrollOffsetY = newOffset.coerceIn(0f, maxScroll)
    }

    fun snapScroll(scrollingDown: Boolean) {
        if (pageHeight <= 0f) return
        val progress = scrollOffsetY / pageHeight
        // Offset 1300 with pageHeight 1000 gives progress 1.3: scrolling down snaps to page 2 at
        // 2000, scrolling up snaps to page 1 at 1000.
        val targetPage = if (scrollingDown) ceil(progress).toInt() else floor(progress).toInt()
        if (!fixedPageCount) {
            while (targetPage > pageCount - 1) pageCount++
        }
        val maxScroll = ((pageCount - 1) * pageHeight).coerceAtLeast(0f)
        scrollOffsetY = (targetPage * pageHeight).coerceIn(0f, maxScroll)
    }

    fun pageUp() {
        if (pageHeight <= 0f) return
        scrollBy(-pageHeight)
    }

    fun pageDown() {
        if (pageHeight <= 0f) return
        // Goes through scrollBy, so paging down past the end adds a page unless fixedPageCount is
        // set.
        scrollBy(pageHeight)
    }

    fun ensureCapacity() {
        if (fixedPageCount) return
        if (pageHeight <= 0f) return
        // While drawing, the current stroke's lowest point decides; otherwise the lowest committed
        // point does, and with no points nothing changes.
        val maxY = currentStroke?.points?.maxOfOrNull { it.y }
            ?: strokes.flatMap { it.points }.maxOfOrNull { it.y }
            ?: return
        // Adds pages while content reaches the last 20% of the document: pageHeight 1000, one
        // page, maxY 850 exceeds 800, so a second page is added and the threshold rises to 1800.
        while (maxY > documentHeight - pageHeight * 0.2f) {
            pageCount++
        }
    }

    fun recalculatePageCount() {
        if (fixedPageCount) return
        if (pageHeight <= 0f) return
        val maxY = strokes.flatMap { it.points }.maxOfOrNull { it.y } ?: 0f
        // Can shrink as well as grow: maxY 2500 with pageHeight 1000 gives 3 pages, and no strokes
        // gives 1.
        pageCount = ((maxY / pageHeight).toInt() + 1).coerceAtLeast(1)
    }

    /**
     * Reduce pageCount to the last page holding content, or to the currently
     * scrolled page if that lies further down.
     */
    fun trimEmptyPages() {
        if (fixedPageCount) return
        if (pageHeight <= 0f) return
        val maxY = strokes.flatMap { it.points }.maxOfOrNull { it.y } ?: 0f
        // maxY 1500 with pageHeight 1000 gives 2 content pages; a scroll offset of 2500 gives 3,
        // so pageCount is cut to no fewer than 3.
        val lastContentPage = (maxY / pageHeight).toInt() + 1
        val pageFromScroll = (scrollOffsetY / pageHeight).toInt() + 1
        val minPageCount = maxOf(lastContentPage.coerceAtLeast(1), pageFromScroll)
        if (pageCount > minPageCount) {
            pageCount = minPageCount
            val maxScroll = ((pageCount - 1) * pageHeight).coerceAtLeast(0f)
            scrollOffsetY = scrollOffsetY.coerceAtMost(maxScroll)
        }
    }

    // --- Version preview methods ---

    fun stashCurrentStrokes() {
        // Strokes and their points are deep-copied, while the undo list and backgrounds map are
        // copied only as containers.
        stashedStrokes = strokes.map { s ->
            s.copy(points = s.points.map { it.copy() }.toMutableList())
        }
        stashedUndoStack = undoStack.toList()
        stashedPageBackgrounds = pageBackgrounds.toMap()
        stashedDefaultBackground = defaultBackground
        stashedPageCount = pageCount
        stashedHasLocalChanges = hasLocalChanges
    }

    fun loadStrokesForPreview(previewStrokes: List<InMemoryStroke>): Boolean {
        // Requires a prior stashCurrentStrokes() call
        if (stashedStrokes == null) return false
        strokes.clear()
        undoStack.clear()
        strokes.addAll(previewStrokes)
        isPreviewingVersion = true
        recalculatePageCount()
        return true
    }

    fun restoreStashedStrokes() {
        // Does nothing without a stash; otherwise every stashed field is written back and preview
        // mode ends.
        val stashed = stashedStrokes ?: return
        strokes.clear()
        undoStack.clear()
        strokes.addAll(stashed)
        stashedUndoStack?.let { undoStack.addAll(it) }
        stashedPageBackgrounds?.let { pageBackgrounds.clear(); pageBackgrounds.putAll(it) }
        stashedDefaultBackground?.let { defaultBackground = it }
        stashedPageCount?.let { pageCount = it }
        stashedHasLocalChanges?.let { hasLocalChanges = it }
        clearStash()
    }

    fun commitPreviewedVersion() {
        // The previewed strokes become the document; the stashed history is discarded, and the new
        // history has one AddStroke entry per stroke, with current backgrounds and page count
        // kept.
        hasLocalChanges = true
        undoStack.clear()
        undoStack.addAll(strokes.map { UndoOperation.AddStroke(it.id) })
        clearStash()
    }

    private fun clearStash() {
        // Also ends preview mode, so both ways out of a preview leave isPreviewingVersion false.
        stashedStrokes = null
        stashedUndoStack = null
        stashedPageBackgrounds = null
        stashedDefaultBackground = null
        stashedPageCount = null
        stashedHasLocalChanges = null
        isPreviewingVersion = false
    }
}
