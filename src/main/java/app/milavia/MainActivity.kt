package app.milavia

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.milavia.data.InAppUpdateManager
import app.milavia.data.Preferences
import app.milavia.editor.FingerTracker
import app.milavia.ui.MilaviaNavHost

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize in-app update manager
        try {
            // init runs before either checkForUpdate call. Each startup step is wrapped on its own
            // so one failure cannot keep the activity from setting its content.
            InAppUpdateManager.init(this)
        } catch (_: Exception) {
            // Non-fatal
        }

        // BOOX devices: draw edge-to-edge with system bars hidden
        if (Preferences.isBooxDevice()) {
            // Edge-to-edge with the bars hidden; a swipe brings them back only for a moment.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            // Regular tablet: dark status bar icons
            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            insetsController.isAppearanceLightStatusBars = true
        }

        // Ask BOOX to optimize this app on startup
        try {
            // Sent on every device. Where nothing receives it, the broadcast has no effect, and
            // any thrown exception is swallowed.
            val intent = Intent("com.vallezo.OnyxOptimize.action").apply {
                putExtra("package_name", packageName)
                putExtra("optimize", true)
            }
            sendBroadcast(intent)
        } catch (_: Exception) {
            // Non-critical: not a BOOX device or optimization request failed
        }

        // Check for updates on app open
        try {
            InAppUpdateManager.checkForUpdate()
        } catch (_: Exception) {
            // Non-fatal: update check failed
        }

        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme()
            ) {
                MilaviaNavHost()
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Sees every touch before the view hierarchy does, including touches a child consumes. It
        // only observes, because super still dispatches and decides the result.
        FingerTracker.onDispatchTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // Check for updates when returning to the app
        try {
            // onResume also follows onCreate, so a fresh launch checks twice.
            InAppUpdateManager.checkForUpdate()
        } catch (_: Exception) {
            // Non-fatal
        }
    }

    override fun onDestroy() {
        // Release update manager resources
        try {
            // Released before super.onDestroy so the teardown runs while the activity is still
            // valid.
            InAppUpdateManager.cleanup()
        } catch (_: Exception) {
            // Non-fatal
        }
        super.onDestroy()
    }
}
