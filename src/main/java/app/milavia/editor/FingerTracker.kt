package app.milavia.editor

import android.util.Log
import android.view.MotionEvent

// Tracks finger count using the raw MotionEvent stream from dispatchTouchEvent.
//
// Finger pointer IDs are tracked individually instead of using getPointerCount(),
// so that pointers from other tools do not inflate the finger count.
object FingerTracker {
    /**
     * Volatile so readers on other threads see the latest count.
     */
    @Volatile var fingerCount: Int = 0
        private set

    private val fingerIds = HashSet<Int>()
    private var fingerDeviceId = -1

    var onFingerCountChanged: ((count: Int, cancelled: Boolean) -> Unit)? = null

    fun onDispatchTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // First touch-down: if it's from a finger, start tracking it.
                if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                    // A new gesture drops ids left over from an earlier one. A non-finger DOWN
                    // leaves the set untouched.
                    fingerIds.clear()
                    fingerDeviceId = event.deviceId
                    fingerIds.add(event.getPointerId(0))
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = event.actionIndex
                if (event.getToolType(idx) == MotionEvent.TOOL_TYPE_FINGER) {
                    fingerDeviceId = event.deviceId
                    fingerIds.add(event.getPointerId(idx))
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Only pointers from the device that last reported a finger are removed. Ids not
                // in the set are ignored.
                if (event.deviceId == fingerDeviceId) {
                    fingerIds.remove(event.getPointerId(event.actionIndex))
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // UP or CANCEL ends every finger of that device at once.
                if (event.deviceId == fingerDeviceId) fingerIds.clear()
            }
        }

        val count = fingerIds.size
        // The callback fires only when the count changes. cancelled is true only when the change
        // came from ACTION_CANCEL.
        if (count != fingerCount) {
            fingerCount = count
            val cancelled = event.actionMasked == MotionEvent.ACTION_CANCEL
            Log.d("TwoFinger", "fingers=$fingerCount action=${MotionEvent.actionToString(event.actionMasked)} tool=${event.getToolType(event.actionIndex)} device=${event.deviceId}")
            onFingerCountChanged?.invoke(fingerCount, cancelled)
        }
    }

}
