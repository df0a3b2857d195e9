/*
 * Switches a View's e-ink refresh behaviour by looking up a controller class and an update-mode
 * class by name and calling their static methods through reflection. Each method repeats the
 * lookup, so there is no cached state and the methods can be called in any order. Any exception,
 * such as a missing class, field or method or a failed invoke, is swallowed, and the call then
 * changes nothing from that point on. Every setter ends by making some update mode the view's
 * default; forceRefresh first clears that default, repaints, and then reinstates handwriting mode.
 */
package app.milavia.editor

import android.view.View

// Onyx Boox E-Ink display helper.
// Falls back to no-op silently on non-Boox devices via reflection.
object EinkHelper {

    private const val EPD_CONTROLLER = "com.vallezo.android.sdk.api.device.epd.EpdController"
    private const val UPDATE_MODE = "com.vallezo.android.sdk.api.device.epd.UpdateMode"

    // Enable handwriting refresh mode
    fun setupForDrawing(view: View) {
        try {
            val epdClass = Class.forName(EPD_CONTROLLER)
            val updateModeClass = Class.forName(UPDATE_MODE)
            // The mode constants are static, so get(null) reads them without an instance.
            val updateModeField = updateModeClass.getField("HAND_WRITING_REPAINT_MODE")
            val mode = updateModeField.get(null)
            epdClass.getMethod("setViewDefaultUpdateMode", View::class.java, updateModeClass)
                .invoke(null, view, mode)
            epdClass.getMethod("enablePost", View::class.java, Int::class.java)
                .invoke(null, view, 1)
        } catch (_: Exception) {}
    }

    // Switch to fast refresh mode
    fun setFastMode(view: View) {
        try {
            val epdClass = Class.forName(EPD_CONTROLLER)
            val updateModeClass = Class.forName(UPDATE_MODE)

            // Try ANIMATION_QUALITY first, fall back to GU
            val mode = try {
                updateModeClass.getField("ANIMATION_QUALITY").get(null)
            } catch (_: Exception) {
                updateModeClass.getField("GU").get(null)
            }

            epdClass.getMethod("setViewDefaultUpdateMode", View::class.java, updateModeClass)
                .invoke(null, view, mode)
        } catch (_: Exception) {}
    }

    // Restore HAND_WRITING_REPAINT_MODE as the view's default update mode
    fun restoreHandwritingMode(view: View) {
        try {
            val epdClass = Class.forName(EPD_CONTROLLER)
            val updateModeClass = Class.forName(UPDATE_MODE)
            val mode = updateModeClass.getField("HAND_WRITING_REPAINT_MODE").get(null)
            epdClass.getMethod("setViewDefaultUpdateMode", View::class.java, updateModeClass)
                .invoke(null, view, mode)
        } catch (_: Exception) {}
    }

    /**
     * Only the controller class is needed; this drops the view's default mode without setting a
     * new one.
     */
    fun resetView(view: View) {
        try {
            val epdClass = Class.forName(EPD_CONTROLLER)
            epdClass.getMethod("resetViewUpdateMode", View::class.java).invoke(null, view)
        } catch (_: Exception) {}
    }

    // Force a screen refresh in GC mode, or GU mode when useGu is true.
    fun forceRefresh(refreshView: View, drawingView: View? = null, useGu: Boolean = false) {
        try {
            val epdClass = Class.forName(EPD_CONTROLLER)
            val updateModeClass = Class.forName(UPDATE_MODE)
            // Clears the view's default before invalidating and requesting a GC or GU refresh; the
            // code after the refresh sets handwriting mode again.
            epdClass.getMethod("resetViewUpdateMode", View::class.java).invoke(null, refreshView)
            refreshView.invalidate()
            epdClass.getMethod("refreshScreen", View::class.java, updateModeClass)
                .invoke(null, refreshView, if (useGu) updateModeClass.getField("GU").get(null) else updateModeClass.getField("GC").get(null))
            // Restore handwriting mode on the drawing view
            val restoreView = drawingView ?: refreshView
            // The handwriting mode goes back onto drawingView when one is given, otherwise onto
            // refreshView. If an earlier step throws, this step is skipped and the view is left
            // reset.
            val handwritingMode = updateModeClass.getField("HAND_WRITING_REPAINT_MODE").get(null)
            epdClass.getMethod("setViewDefaultUpdateMode", View::class.java, updateModeClass)
                .invoke(null, restoreView, handwritingMode)
        } catch (_: Exception) {}
    }
}
