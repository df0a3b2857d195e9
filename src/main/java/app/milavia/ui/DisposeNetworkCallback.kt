/*
 * Lets a Compose DisposableEffect unregister its connectivity network callback when the effect
 * leaves composition or restarts.
 */
package app.milavia.ui

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult

class DisposeNetworkCallback(
    private val cm: ConnectivityManager,
    private val callback: ConnectivityManager.NetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        cm.unregisterNetworkCallback(callback)
    }
}
