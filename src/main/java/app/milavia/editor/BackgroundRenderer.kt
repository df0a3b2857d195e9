/*
 * Paints ruled-line or checkbox-row page backgrounds onto an Android Canvas, optionally headed by
 * today's date. draw lays out the whole canvas once. drawScrolled finds the pages that overlap the
 * visible window at a scroll offset and hands each one to drawSinglePage, which clips to that
 * page's screen band and draws into it. drawForThumbnail repeats the full-canvas layout with every
 * size multiplied by a scale. All paths take line spacing from LineSpacing.getSpacing, and the
 * singleton holds the cached paints and the formatter that every call shares.
 */
package app.milavia.editor

import android.graphics.Canvas
import android.graphics.Paint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BackgroundRenderer {

        /**
         * Hard-edged grey stroke used for the underlines of draw and the paged paths; thumbnails
         * build their own lighter paint.
         */
        private val linePaint = Paint().apply {
        isAntiAlias = false
        style = Paint.Style.STROKE
        strokeWidth = 2.5f
        color = 0xFFAAAAAA.toInt()
    }

    private val checkboxPaint = Paint().apply {
        isAntiAlias = false
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = 0xFFAAAAAA.toInt()
    }

    private val datePaint = Paint().apply {
        isAntiAlias = true
        textSize = 24f
        color = 0xFFAAAAAA.toInt()
        textAlign = Paint.Align.RIGHT
    }

    /**
     * Created once and reused; each call formats the current time again, in the device's default
     * locale.
     */
    private val dateFormat = SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault())

    fun draw(canvas: Canvas, type: BackgroundType, spacingLevel: Int, showDate: Boolean) {
        // Nothing at all is drawn only when there are no lines and no date.
        if (type == BackgroundType.NONE && !showDate) return

        val spacing = LineSpacing.getSpacing(spacingLevel)
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()
        val margin = 40f
        // With the date shown, lines start at 52 (32 baseline plus 20 padding); otherwise they
        // start at 40.
        val topMargin = if (showDate) drawDate(canvas, width) else margin

        when (type) {
            BackgroundType.LINES -> drawRuledLines(canvas, width, height, spacing, topMargin)
            BackgroundType.TODO -> drawTodoLines(canvas, width, height, spacing, topMargin)
            BackgroundType.NONE -> {}
        }
    }

    private fun drawRuledLines(
        canvas: Canvas, width: Float, height: Float, spacing: Float, topMargin: Float,
    ) {
        val margin = 40f
        var y = topMargin
        // Steps down from topMargin until past the canvas bottom; e.g. spacing 60, height 200,
        // start 40 gives lines at 40, 100 and 160.
        while (y < height) {
            canvas.drawLine(margin, y, width - margin, y, linePaint)
            y += spacing
        }
    }

        private fun drawTodoLines(
        canvas: Canvas, width: Float, height: Float, spacing: Float, topMargin: Float,
    ) {
        val margin = 40f
        // The box is 40% of the spacing and centred on y; e.g. spacing 50 gives a 20px box from
        // y-10 to y+10, with the underline running from x=72 along the box's bottom edge.
        val boxSize = spacing * 0.4f
        val checkAreaWidth = margin + boxSize + 12f
        var y = topMargin
        while (y < height) {
            val boxTop = y - boxSize / 2f
            canvas.drawRect(margin, boxTop, margin + boxSize, boxTop + boxSize, checkboxPaint)
            canvas.drawLine(checkAreaWidth, y + boxSize / 2f, width - margin, y + boxSize / 2f, linePaint)
            y += spacing
        }
    }

        fun drawScrolled(
        canvas: Canvas, type: BackgroundType, spacingLevel: Int, showDate: Boolean,
        scrollOffsetY: Float, pageHeight: Float, pageCount: Int,
    ) {
        if (type == BackgroundType.NONE && !showDate) return
        if (pageHeight <= 0f) return

        val spacing = LineSpacing.getSpacing(spacingLevel)
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()

                // The first page is the one holding the top of the viewport, the last the one
                // holding its bottom, clamped to the page count. E.g. scroll 1500, page 1000,
                // viewport 800 draws pages 1 and 2. A pageCount of 0 makes lastPage -1, so the
                // loop is empty.
                val firstPage = (scrollOffsetY / pageHeight).toInt().coerceAtLeast(0)
        val lastPage = ((scrollOffsetY + height) / pageHeight).toInt().coerceAtMost(pageCount - 1)

        for (page in firstPage..lastPage) {
            // No contentWidth is passed here, so each page uses the full canvas width.
            drawSinglePage(canvas, type, spacingLevel, showDate, scrollOffsetY, pageHeight, page)
        }
    }

    
        fun drawSinglePage(
        canvas: Canvas, type: BackgroundType, spacingLevel: Int, showDate: Boolean,
        scrollOffsetY: Float, pageHeight: Float, pageIndex: Int,
        contentWidth: Float = 0f,
    ) {
        // A positive contentWidth replaces the canvas width for both the clip and the line extent.
        val bgWidth = if (contentWidth > 0f) contentWidth else canvas.width.toFloat()
        if (type == BackgroundType.NONE && !showDate) return
        if (pageHeight <= 0f) return

        val spacing = LineSpacing.getSpacing(spacingLevel)
        val height = canvas.height.toFloat()
        val margin = 40f

        // Where this page's content starts/ends in screen coordinates
        val pageTop = pageIndex * pageHeight
        // Converts page coordinates to screen coordinates; e.g. page 2, height 1000, scroll 1500
        // gives a band from 500 to 1500.
        val screenPageTop = pageTop - scrollOffsetY
        val screenPageBottom = screenPageTop + pageHeight

        // Clip to this page's screen region
        canvas.save()
        // Confines drawing to the visible part of this page, so boxes that reach above their line
        // and the date cannot bleed into neighbouring pages.
        canvas.clipRect(0f, screenPageTop.coerceAtLeast(0f), bgWidth, screenPageBottom.coerceAtMost(height))

        // Draw date on the first page only, at the top of this page's area.
        // Returns the Y coordinate where line drawing should start.
        val topMargin = if (showDate && pageIndex == 0) {
            drawDateAt(canvas, bgWidth, screenPageTop)
        } else {
            screenPageTop + margin
        }

        // Loops stop at this page's bottom, not the canvas bottom; anything drawn outside the
        // viewport is discarded by the clip.
        val pageBottom = screenPageTop + pageHeight

        when (type) {
            BackgroundType.LINES -> drawRuledLinesInPage(canvas, bgWidth, topMargin, pageBottom, spacing)
            BackgroundType.TODO -> drawTodoLinesInPage(canvas, bgWidth, topMargin, pageBottom, spacing)
            BackgroundType.NONE -> {}
        }

        // Pops the clip saved before clipRect; without this, each page's clip would intersect the
        // previous one and the later pages would draw nothing.
        canvas.restore()
    }

        private fun drawRuledLinesInPage(
        canvas: Canvas, width: Float, topMargin: Float, pageBottom: Float, spacing: Float,
    ) {
        val margin = 40f
        var y = topMargin
        while (y < pageBottom) {
            canvas.drawLine(margin, y, width - margin, y, linePaint)
            y += spacing
        }
    }

    private fun drawTodoLinesInPage(
        canvas: Canvas, width: Float, topMargin: Float, pageBottom: Float, spacing: Float,
    ) {
        val margin = 40f
        val boxSize = spacing * 0.4f
        val checkAreaWidth = margin + boxSize + 12f
        var y = topMargin
        while (y < pageBottom) {
            val boxTop = y - boxSize / 2f
            canvas.drawRect(margin, boxTop, margin + boxSize, boxTop + boxSize, checkboxPaint)
            canvas.drawLine(checkAreaWidth, y + boxSize / 2f, width - margin, y + boxSize / 2f, linePaint)
            y += spacing
        }
    }

    // Draws the date at the top of the page and returns the Y for where content lines should start.
    private fun drawDate(canvas: Canvas, width: Float): Float {
        val margin = 40f
        val dateY = 32f
        canvas.drawText(dateFormat.format(Date()), width - margin, dateY, datePaint)
        return dateY + 20f // date baseline + padding
    }

        /**
         * Same layout as drawDate, but offset by the page's screen top. The paint's right
         * alignment pins the text end at width-40, and the return value is pageScreenTop+52.
         */
        private fun drawDateAt(canvas: Canvas, width: Float, pageScreenTop: Float): Float {
        val margin = 40f
        val dateY = pageScreenTop + 32f
        canvas.drawText(dateFormat.format(Date()), width - margin, dateY, datePaint)
        return dateY + 20f
    }

        
    fun drawForThumbnail(
        canvas: Canvas, type: BackgroundType, spacingLevel: Int, showDate: Boolean, scale: Float,
    ) {
        if (type == BackgroundType.NONE && !showDate) return

        val thumbLinePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = 0xFF999999.toInt()
        }
        val spacing = LineSpacing.getSpacing(spacingLevel) * scale
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()
        val margin = 40f * scale

        val topMargin = if (showDate) {
            val datePaint = Paint().apply {
                isAntiAlias = true
                textSize = (24f * scale).coerceAtLeast(6f)
                color = 0xFF999999.toInt()
                textAlign = Paint.Align.RIGHT
            }
            val dateY = 32f * scale
            canvas.drawText(dateFormat.format(Date()), width - margin, dateY, datePaint)
            dateY + 20f * scale
        } else margin

        when (type) {
            BackgroundType.LINES -> {
                var y = topMargin
                while (y < height) {
                    canvas.drawLine(margin, y, width - margin, y, thumbLinePaint)
                    y += spacing
                }
            }
            BackgroundType.TODO -> {
                val boxSize = spacing * 0.4f
                // Copies thumbLinePaint's settings, then uses a slightly heavier stroke for the
                // boxes.
                val checkP = Paint(thumbLinePaint).apply { strokeWidth = 1.5f }
                var y = topMargin
                while (y < height) {
                    val boxTop = y - boxSize / 2f
                    canvas.drawRect(margin, boxTop, margin + boxSize, boxTop + boxSize, checkP)
                    // The 12px gap between box and underline shrinks with scale like the other
                    // distances.
                    canvas.drawLine(
                        margin + boxSize + 12f * scale, y + boxSize / 2f, width - margin, y + boxSize / 2f,
                        thumbLinePaint,
                    )
                    y += spacing
                }
            }
            BackgroundType.NONE -> {}
        }
    }
}
