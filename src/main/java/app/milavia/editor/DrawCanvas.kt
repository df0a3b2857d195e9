package app.milavia.editor

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import app.milavia.data.Preferences
import kotlin.math.ceil

/**
 * The drawing surface of the editor and of Quick Sign. Touches become strokes, erasures or a lasso
 * selection through [CanvasState] and [SelectionState]; fingers on a BOOX device, PAN mode and two
 * fingers scroll the document. Page backgrounds, the note's PDF background and the strokes of the
 * visible part of the document are drawn into a cached bitmap in world units; the stroke being
 * drawn and the lasso rectangle are painted live on top of it.
 */
@SuppressLint("ViewConstructor")
class DrawCanvas(context: Context, private val state: CanvasState) : View(context) {

    /** Full refreshes use GU instead of GC on e-ink screens. */
    var useGuRefresh = false

    /** A scroll gesture or page up/down ends on a page boundary. */
    var snapToPage = false

    /** Pages of the note's own PDF, drawn under the strokes in place of the page background. */
    var noteBackgroundPdfRenderer: PdfBackgroundRenderer? = null
        set(value) {
            field = value
            redrawAll()
        }

    /** Pen input; off while a save renders the pages. */
    var rawDrawingEnabled = true

    /** Source of template page backgrounds. */
    var templateManager: TemplateManager? = null

    /** Lasso selection used in SELECT mode. */
    var selectionState: SelectionState? = null

    /** Called when a touch has added or erased a stroke. */
    var onStrokesChanged: (() -> Unit)? = null

    /** Screen to world mapping; the base scale fits the note's stored canvas width to this view. */
    val viewport = ViewportTransform()

    private enum class Gesture { NONE, INPUT, SCROLL }

    private var gesture = Gesture.NONE
    private var activePointerId = -1
    private var lastScrollY = 0f
    private var scrollStartOffset = 0f
    private var erased = false
    private var cache: Bitmap? = null

    private val lassoPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = Color.DKGRAY
        pathEffect = DashPathEffect(floatArrayOf(10f, 8f), 0f)
    }

    fun updatePenStyle(style: PenStyle) {
        state.penStyle = style
    }

    fun updateStrokeWidth(width: Float) {
        state.strokeWidth = width
    }

    fun scrollPageUp() {
        state.pageUp()
        afterScroll()
    }

    fun scrollPageDown() {
        state.pageDown()
        afterScroll()
    }

    /** Redraws backgrounds and strokes of the visible part of the document into the cache. */
    fun redrawAll() {
        val base = if (state.storedCanvasWidth > 0 && width > 0) width.toFloat() / state.storedCanvasWidth else 1f
        if (viewport.baseScale != base) viewport.setBaseScale(base)
        val w = ceil(width / viewport.scale).toInt()
        val h = ceil(height / viewport.scale).toInt()
        if (w <= 0 || h <= 0) return
        val bitmap = cache?.takeIf { it.width == w && it.height == h }
            ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { cache?.recycle(); cache = it }
        val hidden = selectionState?.ignoredStrokeIds ?: emptySet()
        drawDocument(Canvas(bitmap), state.scrollOffsetY, w, h, hidden, useCache = true)
        invalidate()
    }

    /** Full e-ink refresh of the screen, GU or GC as [useGuRefresh] says. */
    fun forceFullRefresh() {
        invalidate()
        EinkHelper.forceRefresh(rootView, this, useGuRefresh)
    }

    /** Light (GU) e-ink refresh of the screen after toolbar changes. */
    fun requestEinkRefresh() {
        invalidate()
        EinkHelper.forceRefresh(rootView, this, useGu = true)
    }

    /**
     * One page as a new bitmap the caller owns: background, PDF or template page and strokes. Safe
     * to call off the main thread.
     */
    fun renderPage(pageIndex: Int): Bitmap {
        val w = (if (state.storedCanvasWidth > 0) state.storedCanvasWidth else state.viewportWidth).coerceAtLeast(1)
        val h = state.pageHeight.toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawDocument(Canvas(bitmap), pageIndex * state.pageHeight, w, h, emptySet(), useCache = false)
        return bitmap
    }

    /** Takes a new bitmap of the selected strokes at the current scroll and scale. */
    fun snapshotSelection() {
        selectionState?.createBitmapSnapshot(state.scrollOffsetY, viewport.scale, viewport.panX, viewport.panY)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewport.viewportWidth = w
        viewport.viewportHeight = h
        state.viewportWidth = w
        state.viewportHeight = h
        state.ensureCapacity()
        redrawAll()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EinkHelper.setupForDrawing(this)
    }

    override fun onDetachedFromWindow() {
        EinkHelper.resetView(this)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.WHITE)
        canvas.save()
        canvas.translate(viewport.panX, viewport.panY)
        canvas.scale(viewport.scale, viewport.scale)
        cache?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        canvas.translate(0f, -state.scrollOffsetY)
        state.currentStroke?.let { stroke ->
            synchronized(StrokeRenderer) { StrokeRenderer.drawAllStrokes(canvas, listOf(stroke)) }
        }
        selectionState?.takeIf { it.phase == SelectionPhase.DRAWING }?.let {
            canvas.drawRect(it.selectionRect, lassoPaint)
        }
        canvas.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!rawDrawingEnabled) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = event.getPointerId(0)
                val fingerScrolls = event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER && Preferences.isBooxDevice()
                if (state.mode == EditorMode.PAN || fingerScrolls) {
                    beginScroll(event)
                } else {
                    gesture = Gesture.INPUT
                    inputDown(event.x, event.y, event.pressure)
                }
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (gesture == Gesture.INPUT && FingerTracker.fingerCount >= 2) {
                // A second finger turns the touch into a scroll; the stroke begun is dropped.
                state.cancelStroke()
                if (selectionState?.phase == SelectionPhase.DRAWING) selectionState?.reset()
                beginScroll(event)
                return true
            }
        }
        when (gesture) {
            Gesture.SCROLL -> scroll(event)
            Gesture.INPUT -> input(event)
            Gesture.NONE -> {}
        }
        return true
    }

    private fun input(event: MotionEvent) {
        val i = event.findPointerIndex(activePointerId)
        if (i < 0) return
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                for (h in 0 until event.historySize) {
                    inputMove(event.getHistoricalX(i, h), event.getHistoricalY(i, h), event.getHistoricalPressure(i, h))
                }
                inputMove(event.getX(i), event.getY(i), event.getPressure(i))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> if (event.actionIndex == i) {
                inputMove(event.getX(i), event.getY(i), event.getPressure(i))
                inputUp()
            }
            MotionEvent.ACTION_CANCEL -> {
                state.cancelStroke()
                selectionState?.takeIf { it.phase == SelectionPhase.DRAWING }?.reset()
                gesture = Gesture.NONE
                invalidate()
            }
        }
    }

    private fun worldX(x: Float) = viewport.screenToWorldX(x)
    private fun worldY(y: Float) = viewport.screenToWorldY(y) + state.scrollOffsetY

    private fun inputDown(x: Float, y: Float, pressure: Float) {
        when (state.mode) {
            EditorMode.DRAW -> {
                state.beginStroke()
                state.addPoint(worldX(x), worldY(y), pressure)
            }
            EditorMode.ERASE -> {
                erased = false
                erase(x, y)
            }
            EditorMode.SELECT -> selectionState?.let {
                // Touching outside the selection image drops the selection and starts a new lasso.
                it.reset()
                it.beginSelection(worldX(x), worldY(y))
                redrawAll()
            }
            EditorMode.PAN -> {}
        }
    }

    private fun inputMove(x: Float, y: Float, pressure: Float) {
        when (state.mode) {
            EditorMode.DRAW -> {
                state.addPoint(worldX(x), worldY(y), pressure)
                state.ensureCapacity()
                invalidate()
            }
            EditorMode.ERASE -> erase(x, y)
            EditorMode.SELECT -> {
                selectionState?.updateSelectionEnd(worldX(x), worldY(y))
                invalidate()
            }
            EditorMode.PAN -> {}
        }
    }

    private fun inputUp() {
        gesture = Gesture.NONE
        when (state.mode) {
            EditorMode.DRAW -> {
                val before = state.strokes.size
                state.endStroke()
                redrawAll()
                if (state.strokes.size > before) onStrokesChanged?.invoke()
            }
            EditorMode.ERASE -> if (erased) onStrokesChanged?.invoke()
            EditorMode.SELECT -> selectionState?.let {
                if (it.finalizeSelection(state.strokes)) snapshotSelection()
                redrawAll()
            }
            EditorMode.PAN -> {}
        }
    }

    private fun erase(x: Float, y: Float) {
        if (state.eraseStrokeAt(worldX(x), worldY(y))) {
            erased = true
            redrawAll()
        }
    }

    private fun beginScroll(event: MotionEvent) {
        gesture = Gesture.SCROLL
        lastScrollY = focusY(event)
        scrollStartOffset = state.scrollOffsetY
        EinkHelper.setFastMode(this)
    }

    private fun scroll(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val y = focusY(event)
                state.scrollBy((lastScrollY - y) / viewport.scale)
                lastScrollY = y
                redrawAll()
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> lastScrollY = focusY(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                gesture = Gesture.NONE
                if (snapToPage) state.snapScroll(scrollingDown = state.scrollOffsetY > scrollStartOffset)
                EinkHelper.restoreHandwritingMode(this)
                afterScroll()
            }
        }
    }

    /** Mean y of the pointers that stay down. */
    private fun focusY(event: MotionEvent): Float {
        val lifted = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        var sum = 0f
        var count = 0
        for (i in 0 until event.pointerCount) {
            if (i != lifted) {
                sum += event.getY(i)
                count++
            }
        }
        return if (count > 0) sum / count else lastScrollY
    }

    private fun afterScroll() {
        if (snapToPage) state.snapScroll(scrollingDown = false)
        state.trimEmptyPages()
        // Pages of the PDF background count as content.
        noteBackgroundPdfRenderer?.let { if (!state.fixedPageCount) state.pageCount = maxOf(state.pageCount, it.pageCount) }
        if (selectionState?.phase == SelectionPhase.SELECTED) snapshotSelection()
        redrawAll()
        forceFullRefresh()
    }

    private fun drawDocument(canvas: Canvas, top: Float, w: Int, h: Int, hidden: Set<String>, useCache: Boolean) {
        synchronized(StrokeRenderer) {
            canvas.drawColor(Color.WHITE)
            val pageHeight = state.pageHeight
            if (pageHeight > 0f) {
                val last = minOf(((top + h - 1) / pageHeight).toInt(), state.pageCount - 1)
                for (page in (top / pageHeight).toInt()..last) {
                    drawPageBackground(canvas, page, top, w, pageHeight, useCache)
                }
            }
            canvas.save()
            canvas.translate(0f, -top)
            StrokeRenderer.drawVisibleStrokes(canvas, state.strokes.toList(), top, top + h, hidden)
            canvas.restore()
        }
    }

    private fun drawPageBackground(canvas: Canvas, page: Int, top: Float, w: Int, pageHeight: Float, useCache: Boolean) {
        val config = state.getPageBackground(page)
        val pageTop = page * pageHeight - top
        val pdf = noteBackgroundPdfRenderer?.takeIf { page < it.pageCount }
        val renderer = pdf ?: config.templateId?.takeIf { config.isTemplate() }?.let { templateManager?.getRenderer(it) }
        if (renderer != null && renderer.pageCount > 0) {
            val bitmap = renderer.renderPageFillWidth(if (pdf != null) page else 0, w, useCache)
            canvas.save()
            canvas.clipRect(0f, pageTop, w.toFloat(), pageTop + pageHeight)
            canvas.drawBitmap(bitmap, 0f, pageTop, null)
            canvas.restore()
            if (!useCache) bitmap.recycle()
        }
        BackgroundRenderer.drawSinglePage(
            canvas, config.toBackgroundType(), config.spacingLevel, config.showDate,
            top, pageHeight, page, w.toFloat()
        )
    }
}
