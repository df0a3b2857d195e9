/*
 * Turns lists of stroke points into Canvas paths. Plain strokes are drawn as one smoothed path,
 * and fountain strokes are drawn segment by segment with a width that follows pressure. Both
 * methods set width, color and cap on one of two shared Paint objects before drawing, so
 * setAntiAlias affects every later call. drawAllStrokes and drawVisibleStrokes choose the method
 * by pen style. The visible variant first skips excluded ids and strokes whose vertical extent
 * falls outside the given range.
 */
package app.milavia.editor

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import app.milavia.data.db.StrokePoint

object StrokeRenderer {

    private val paint = Paint().apply {
        isAntiAlias = false
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Its cap is switched to BUTT only while a final or two-point segment is drawn and is set back
     * to ROUND afterwards, so each call starts from a round cap.
     */
    private val fountainPaint = Paint().apply {
        isAntiAlias = false
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    fun setAntiAlias(enabled: Boolean) {
        paint.isAntiAlias = enabled
        fountainPaint.isAntiAlias = enabled
    }

    fun drawStroke(canvas: Canvas, points: List<StrokePoint>, width: Float, color: Int) {
        if (points.size < 2) return
        paint.strokeWidth = width
        paint.color = color

        val path = Path()
        path.moveTo(points[0].x, points[0].y)

        if (points.size == 2) {
            path.lineTo(points[1].x, points[1].y)
        } else {
            // Each interior point becomes a quadratic control point that ends at the midpoint to
            // the next point. For example, points (0,0),(10,0),(10,10) give one quad with control
            // (10,0) that ends at (10,5).
            for (i in 1 until points.size - 1) {
                val midX = (points[i].x + points[i + 1].x) / 2f
                val midY = (points[i].y + points[i + 1].y) / 2f
                path.quadTo(points[i].x, points[i].y, midX, midY)
            }
            // Skip lineTo when last two points are within 2px
            val p1 = points[points.size - 2]
            val p2 = points.last()
            val dx = p2.x - p1.x
            val dy = p2.y - p1.y
            // A squared distance over 4 means the points are more than 2 px apart. With dx=1 and
            // dy=1 it is 2, so the path ends at the last midpoint instead.
            if (dx * dx + dy * dy > 4f) {
                path.lineTo(p2.x, p2.y)
            }
        }

        canvas.drawPath(path, paint)
    }

    /**
     * Draws a fountain pen stroke segment by segment, each segment's width
     * following the pressure at its control point.
     */
    fun drawFountainStroke(canvas: Canvas, points: List<StrokePoint>, baseWidth: Float, color: Int) {
        if (points.size < 2) return
        fountainPaint.color = color

        val path = Path()

        if (points.size == 2) {
            val pressure = points[1].pressure.coerceIn(0f, 1f)
            fountainPaint.strokeWidth = fountainWidth(baseWidth, pressure)
            fountainPaint.strokeCap = Paint.Cap.BUTT
            path.moveTo(points[0].x, points[0].y)
            path.lineTo(points[1].x, points[1].y)
            canvas.drawPath(path, fountainPaint)
            // Reset to default
            fountainPaint.strokeCap = Paint.Cap.ROUND
            return
        }

        // Draw each segment individually with pressure-based width
        val lastIdx = points.size - 2
        val endIdx = points.size - 1
        // Segment i starts at the first point when i is 1, otherwise at the prev-curr midpoint,
        // and ends at the curr-next midpoint. Each segment is its own path with its own width.
        // With 4 points, i takes 1 and 2, and 2 equals lastIdx, so that segment gets the butt cap.
        for (i in 1 until endIdx) {
            val prev = points[i - 1]
            val curr = points[i]
            val next = points[i + 1]

            val pressure = curr.pressure.coerceIn(0f, 1f)
            fountainPaint.strokeWidth = fountainWidth(baseWidth, pressure)
            // Butt cap on the final segment
            if (i == lastIdx) {
                fountainPaint.strokeCap = Paint.Cap.BUTT
            }

            // The path is reused, so without reset each draw would repaint earlier segments at the
            // new width.
            path.reset()
            if (i == 1) {
                path.moveTo(prev.x, prev.y)
            } else {
                // Start from midpoint
                path.moveTo((prev.x + curr.x) / 2f, (prev.y + curr.y) / 2f)
            }

            // Curve toward the next midpoint
            val midX = (curr.x + next.x) / 2f
            val midY = (curr.y + next.y) / 2f
            path.quadTo(curr.x, curr.y, midX, midY)

            canvas.drawPath(path, fountainPaint)
        }

        // Reset cap to default
        fountainPaint.strokeCap = Paint.Cap.ROUND
    }

    /**
     * Fountain pen width from pressure.
     * Pressure-only: softer touch = thin, harder press = thick.
     */
    private fun fountainWidth(baseWidth: Float, pressure: Float): Float {
        // Width grows with the square of pressure from 0.15 to 3 times the base and never drops
        // below 0.5. For base 2 at pressure 0.5: 0.3 + 5.7 × 0.25 = 1.725.
        val p = pressure.coerceIn(0f, 1f)
        val minWidth = 0.15f * baseWidth
        val maxWidth = 3.0f * baseWidth
        return (minWidth + (maxWidth - minWidth) * (p * p)).coerceAtLeast(0.5f)
    }

    fun drawAllStrokes(canvas: Canvas, strokes: List<InMemoryStroke>) {
        for (stroke in strokes) {
            when (stroke.penStyle) {
                PenStyle.FOUNTAIN -> drawFountainStroke(canvas, stroke.points, stroke.strokeWidth, stroke.color)
                else -> drawStroke(canvas, stroke.points, stroke.strokeWidth, stroke.color)
            }
        }
    }

    /**
     * Draw only strokes that are within the visible Y range (plus margin).
     * Strokes outside the range are skipped entirely.
     */
    fun drawVisibleStrokes(
        canvas: Canvas,
        strokes: List<InMemoryStroke>,
        visibleMinY: Float,
        visibleMaxY: Float,
        excludeIds: Set<String> = emptySet()
    ) {
        for (stroke in strokes) {
            if (stroke.id in excludeIds) continue
            if (stroke.points.isEmpty()) continue
            var strokeMinY = Float.MAX_VALUE
            var strokeMaxY = Float.MIN_VALUE
            for (point in stroke.points) {
                if (point.y < strokeMinY) strokeMinY = point.y
                if (point.y > strokeMaxY) strokeMaxY = point.y
            }
            // A 50 px margin on each side keeps strokes just outside the range. With range
            // 100–500, a stroke spanning y 520–600 is drawn, and one starting at 551 is skipped.
            if (strokeMaxY < visibleMinY - 50f || strokeMinY > visibleMaxY + 50f) continue
            when (stroke.penStyle) {
                PenStyle.FOUNTAIN -> drawFountainStroke(canvas, stroke.points, stroke.strokeWidth, stroke.color)
                else -> drawStroke(canvas, stroke.points, stroke.strokeWidth, stroke.color)
            }
        }
    }
}
