/*
 * Deactivates the stored license. It confirms with the server off the main thread, and on success
 * stops the LAN server service if it is running and clears the stored subscription and license
 * fields. Results reach the UI only through the caller's Compose states. The deactivating and
 * dialog flags are reset on every path.
 */
package app.milavia.ui

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.milavia.data.Preferences
import app.milavia.server.LanServerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deactivateLanServer(
    context: Context,
    isRunning: State<Boolean>,
    hasLanAccess: MutableState<Boolean>,
    deactivating: MutableState<Boolean>,
    showDeactivateDialog: MutableState<Boolean>,
) {
    val code = Preferences.licenseCode
    val deviceId = Preferences.getDeviceId(context)
    // Without a stored code nothing is sent, and only the two flags at the end are reset.
    if (code != null) {
        try {
            // The blocking confirmation runs on the IO dispatcher, and the code after it resumes
            // on the caller's context.
            val success = withContext(Dispatchers.IO) {
                confirmLicenseDeactivation(code, deviceId)
            }
            if (success) {
                if (isRunning.value) {
                    Intent(context, LanServerService::class.java).apply {
                        action = LanServerService.ACTION_STOP
                        context.startService(this)
                    }
                }
                Preferences.subscriptionPeriodEnd = null
                Preferences.subscriptionStatus = null
                Preferences.licenseCode = null
                hasLanAccess.value = false
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed so the flags below are still cleared.
            Log.e("Settings", "Deactivate failed", e)
        }
    }
    deactivating.value = false
    showDeactivateDialog.value = false
}
