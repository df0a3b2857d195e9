package app.milavia.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.milavia.data.db.StrokePoint
import java.util.UUID

class SelectionState {
    var phase by mutableStateOf(SelectionPhase.IDLE)
        private set

    // Selection rectangle corners in canvas (world) coordinates
    private var startX = 0f
    private var startY = 0f
    private var endX = 0f
    private var endY = 0f

    // Strokes caught by the selection
    private val _selectedStrokes = mutableListOf<InMemoryStroke>()
    val selectedStrokes: List<InMemoryStroke> get() = _selectedStrokes

    // Bounding box of the selection
    var bounds: RectF? by mutableStateOf(null)
        private set

    // Drag accumulator
    var dragDeltaX by mutableFloatStateOf(0f)
        private set
    var dragDeltaY by mutableFloatStateOf(0f)
        private set

    // Bitmap snapshot of the selected strokes and its screen position
    var selectedBitmap: Bitmap? by mutableStateOf(null)
        private set
    var bitmapScreenX by mutableFloatStateOf(0f)
        private set
    var bitmapScreenY by mutableFloatStateOf(0f)
        private set

    // Original stroke positions (captured on drag start)
    private var preMoveCopies: Map<String, List<StrokePoint>>? = null

    /**
     * Reads Compose state, so callers recompose when the clipboard fills.
     */
    fun hasClipboard(): Boolean = StrokeClipboard.hasContent

    var ignoredStrokeIds by mutableStateOf<Set<String>>(emptySet())
        private set

    // ── Start drawing selection rect ──

    fun beginSelection(x: Float, y: Float) {
        phase = SelectionPhase.DRAWING
        startX = x
        startY = y
        endX = x
        endY = y
        _selectedStrokes.clear()
        bounds = null
        ignoredStrokeIds = emptySet()
    }

    fun updateSelectionEnd(x: Float, y: Float) {
        // Moves that arrive outside DRAWING are ignored.
        if (phase != SelectionPhase.DRAWING) return
        endX = x
        endY = y
    }

    /** Canvas-space rect of the current selection drag */
    val selectionRect: RectF
        get() = RectF(
            minOf(startX, endX),
            minOf(startY, endY),
            maxOf(startX, endX),
            maxOf(startY, endY)
        )

    /**
     * Finalize: find strokes within rect. Returns true if selection valid.
     * @param allStrokes strokes to test against the selection rect
     */
    fun finalizeSelection(allStrokes: List<InMemoryStroke>): Boolean {
        if (phase != SelectionPhase.DRAWING) return false
        val left = minOf(startX, endX)
        val top = minOf(startY, endY)
        val right = maxOf(startX, endX)
        val bottom = maxOf(startY, endY)
        // Only a rect under 20 units in both directions counts as a tap, so a thin 5×100 rect
        // still selects.
        if (right - left < 20f && bottom - top < 20f) {
            reset()
            return false
        }

        _selectedStrokes.clear()
        for (stroke in allStrokes) {
            if (stroke.points.isEmpty()) continue
            // Stroke counts as selected if any point falls inside the selection rect —
            // so "just the tail of the 't'" still selects the whole stroke.
            val hit = stroke.points.any { it.x in left..right && it.y in top..bottom }
            if (hit) {
                _selectedStrokes.add(stroke)
            }
        }

        // A rect that catches no stroke returns to IDLE rather than SELECTED with null bounds.
        if (_selectedStrokes.isEmpty()) {
            reset()
            return false
        }

        computeBounds()
        // Holds the ids of the current selection; beginSelection, reset and pasteStrokes replace
        // it.
        ignoredStrokeIds = _selectedStrokes.map { it.id }.toSet()
        phase = SelectionPhase.SELECTED
        return true
    }

    /**
     * Create a bitmap snapshot of the selected strokes.
     * @param scrollOffsetY current scroll offset to position the bitmap
     * @param scale pixels per world unit used for rasterization
     * @param panX user pan offset in screen pixels
     * @param panY user pan offset in screen pixels
     */
    fun createBitmapSnapshot(scrollOffsetY: Float, scale: Float = 1f, panX: Float = 0f, panY: Float = 0f) {
        val b = bounds ?: return
        if (_selectedStrokes.isEmpty()) return

        val pad = 4f
        // Bounds already carry 10 units of padding, so this adds 4 more per side. Bounds 100×50 at
        // scale 2 give a 216×116 bitmap. Bitmap.createBitmap rejects a zero size, hence the floor
        // of 1.
        val bitmapW = ((b.width() + pad * 2) * scale).toInt().coerceAtLeast(1)
        val bitmapH = ((b.height() + pad * 2) * scale).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(android.graphics.Color.TRANSPARENT)
        // Scale comes before translate, so the translate is in world units and the bounds' left
        // edge lands pad*scale pixels into the bitmap.
        canvas.scale(scale, scale)
        canvas.translate(-b.left + pad, -b.top + pad)

        for (stroke in _selectedStrokes) {
            when (stroke.penStyle) {
                PenStyle.FOUNTAIN -> StrokeRenderer.drawFountainStroke(
                    canvas, stroke.points, stroke.strokeWidth, stroke.color
                )
                else -> StrokeRenderer.drawStroke(
                    canvas, stroke.points, stroke.strokeWidth, stroke.color
                )
            }
        }

        // Frees the previous snapshot's pixel memory before the reference is replaced.
        selectedBitmap?.recycle()
        selectedBitmap = bmp
        bitmapScreenX = (b.left - pad) * scale + panX
        // Only Y is shifted by the scroll offset; X uses pan alone.
        bitmapScreenY = (b.top - pad - scrollOffsetY) * scale + panY
    }

    // ── Drag to move ──

    fun isInsideSelection(worldX: Float, worldY: Float): Boolean {
        val b = bounds ?: return false
        return b.contains(worldX, worldY)
    }

    fun beginDrag() {
        if (phase != SelectionPhase.SELECTED) return
        phase = SelectionPhase.DRAGGING
        dragDeltaX = 0f
        dragDeltaY = 0f
        // The points are copied so that finalizeDrag's in-place rewrite leaves these originals
        // unchanged.
        preMoveCopies = _selectedStrokes.associate { stroke ->
            stroke.id to stroke.points.map { it.copy() }
        }
    }

    fun updateDragDelta(dx: Float, dy: Float) {
        if (phase != SelectionPhase.DRAGGING) return
        // The delta is the total offset since beginDrag, not an increment, so it is replaced
        // rather than added.
        dragDeltaX = dx
        dragDeltaY = dy
    }

    fun getPreMoveCopies(): Map<String, List<StrokePoint>>? = preMoveCopies

    /** Finalize drag — apply delta to actual stroke points, keep selection */
    fun finalizeDrag() {
        if (phase != SelectionPhase.DRAGGING) return
        // The strokes are the same objects taken from allStrokes, so these writes move the strokes
        // in the caller's list.
        for (stroke in _selectedStrokes) {
            for (i in stroke.points.indices) {
                val p = stroke.points[i]
                stroke.points[i] = p.copy(x = p.x + dragDeltaX, y = p.y + dragDeltaY)
            }
        }
        dragDeltaX = 0f
        dragDeltaY = 0f
        computeBounds()
        phase = SelectionPhase.SELECTED
        // Release the snapshot bitmap
        selectedBitmap?.recycle()
        selectedBitmap = null
    }

    // ── Cut / Copy / Delete ──

    /** Cut: copy to clipboard + remove from canvas */
    fun cutStrokes(canvasStrokes: MutableList<InMemoryStroke>): List<InMemoryStroke> {
        // The clipboard and the returned list each get their own copy, taken before reset clears
        // the selection.
        StrokeClipboard.store(_selectedStrokes.deepCopyStrokes())
        val ids = _selectedStrokes.map { it.id }.toSet()
        val removed = _selectedStrokes.deepCopyStrokes()
        // Removal matches on id, not on object identity.
        canvasStrokes.removeAll { it.id in ids }
        reset()
        return removed
    }

    /** Copy: just store in clipboard (strokes stay on canvas) */
    fun copyStrokes() {
        StrokeClipboard.store(_selectedStrokes.deepCopyStrokes())
    }

    /** Delete: remove from canvas without clipboard */
    fun deleteStrokes(canvasStrokes: MutableList<InMemoryStroke>): List<InMemoryStroke> {
        val ids = _selectedStrokes.map { it.id }.toSet()
        val removed = _selectedStrokes.deepCopyStrokes()
        canvasStrokes.removeAll { it.id in ids }
        reset()
        return removed
    }

    /**
     * Paste: add clipboard strokes shifted by a fixed offset.
     * Stores pasted strokes as the new selection clipboard.
     */
    fun pasteStrokes(
        canvasStrokes: MutableList<InMemoryStroke>,
        scrollOffsetY: Float
    ): List<InMemoryStroke>? {
        val clipboard = StrokeClipboard.get() ?: return null

        // Re-ID and offset pasted strokes
        val offset = 30f // small offset so paste is visible
        val pasted = clipboard.map { s ->
            InMemoryStroke(
                id = UUID.randomUUID().toString(),
                points = s.points.map {
                    it.copy(x = it.x + offset, y = it.y + offset)
                }.toMutableList(),
                strokeWidth = s.strokeWidth,
                color = s.color,
                penStyle = s.penStyle
            )
        }
        canvasStrokes.addAll(pasted)

        // Select pasted strokes
        _selectedStrokes.clear()
        _selectedStrokes.addAll(pasted)
        computeBounds()
        ignoredStrokeIds = pasted.map { it.id }.toSet()
        phase = SelectionPhase.SELECTED

        // Update clipboard with re-ID'd copies for further pastes
        StrokeClipboard.store(pasted.deepCopyStrokes())

        return pasted
    }

    fun reset() {
        phase = SelectionPhase.IDLE
        _selectedStrokes.clear()
        bounds = null
        dragDeltaX = 0f
        dragDeltaY = 0f
        ignoredStrokeIds = emptySet()
        preMoveCopies = null
        selectedBitmap?.recycle()
        selectedBitmap = null
    }

    // ── Internal ──

    private fun computeBounds() {
        // Without this, the MAX_VALUE seeds below would produce an inverted rect.
        if (_selectedStrokes.isEmpty()) {
            bounds = null
            return
        }
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (stroke in _selectedStrokes) {
            for (p in stroke.points) {
                if (p.x < minX) minX = p.x
                if (p.y < minY) minY = p.y
                if (p.x > maxX) maxX = p.x
                if (p.y > maxY) maxY = p.y
            }
        }
        val pad = 10f
        bounds = RectF(minX - pad, minY - pad, maxX + pad, maxY + pad)
    }

    private fun List<InMemoryStroke>.deepCopyStrokes(): List<InMemoryStroke> = map { s ->
        InMemoryStroke(
            id = s.id,
            points = s.points.map { it.copy() }.toMutableList(),
            strokeWidth = s.strokeWidth,
            color = s.color,
            penStyle = s.penStyle
        )
    }
}
