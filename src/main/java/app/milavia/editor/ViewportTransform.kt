/*
 * Maps between screen and world coordinates as screen = world × scale + pan, with scale kept
 * between baseScale and 5. Zooming keeps the focus point fixed on screen. Once the viewport size
 * is known, zoom and pan both clamp pan so the content, scaled relative to baseScale, never shows
 * space beyond its edges.
 */
package app.milavia.editor

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

class ViewportTransform {
    var scale: Float = 1f
        private set
    var panX: Float = 0f
        private set
    var panY: Float = 0f
        private set

    var baseScale: Float = 1f
        private set

    var viewportWidth: Int = 0
    var viewportHeight: Int = 0

    /** Called when scale changes via setBaseScale, applyScale or reset. */
    var onScaleChanged: ((Float) -> Unit)? = null

    fun screenToWorldX(screenX: Float): Float = (screenX - panX) / scale
    fun screenToWorldY(screenY: Float): Float = (screenY - panY) / scale

    fun worldToScreenX(worldX: Float): Float = worldX * scale + panX
    fun worldToScreenY(worldY: Float): Float = worldY * scale + panY

    fun setBaseScale(newBaseScale: Float) {
        baseScale = newBaseScale.coerceAtMost(MAX_SCALE)
        scale = baseScale
        panX = 0f
        panY = 0f
        onScaleChanged?.invoke(scale)
    }

    fun applyScale(factor: Float, focusX: Float, focusY: Float) {
        // Solve for the pan that keeps the world point under the focus at the same screen spot.
        // For example, going from scale 1 to 2 with focus 100 and pan 0 gives world 100 and a new
        // pan of 100 − 200 = −100.
        val newScale = (scale * factor).coerceIn(baseScale, MAX_SCALE)
        if (newScale == scale) return
        val worldX = screenToWorldX(focusX)
        val worldY = screenToWorldY(focusY)
        scale = newScale
        panX = focusX - worldX * scale
        panY = focusY - worldY * scale
        clampPan()
        onScaleChanged?.invoke(scale)
    }

    fun applyPan(dx: Float, dy: Float) {
        panX += dx
        panY += dy
        clampPan()
    }

    fun reset() {
        scale = baseScale
        panX = 0f
        panY = 0f
        onScaleChanged?.invoke(scale)
    }

    fun isZoomed(): Boolean = scale > baseScale + 0.01f

    val needsTransform: Boolean
        get() = kotlin.math.abs(scale - 1f) > 0.001f || kotlin.math.abs(panX) > 0.5f || kotlin.math.abs(panY) > 0.5f

    private fun clampPan() {
        if (viewportWidth <= 0 || viewportHeight <= 0) return
        // Content size is viewport size times zoom over base. At 2× base, width 1000 gives 2000,
        // so panX ranges from −1000 to 0.
        val contentWidth = viewportWidth * scale / baseScale
        val contentHeight = viewportHeight * scale / baseScale
        if (contentWidth <= viewportWidth) {
            panX = 0f
        } else {
            panX = panX.coerceIn(viewportWidth - contentWidth, 0f)
        }
        if (contentHeight <= viewportHeight) {
            panY = 0f
        } else {
            panY = panY.coerceIn(viewportHeight - contentHeight, 0f)
        }
    }

    companion object {
        const val MAX_SCALE = 5f
    }
}
