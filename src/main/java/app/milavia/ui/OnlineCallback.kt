/*
 * Mirrors connectivity callbacks into a Compose flag: true when a network becomes available, false
 * when a network is lost.
 */
package app.milavia.ui

import android.net.ConnectivityManager
import android.net.Network

import androidx.compose.runtime.MutableState

class OnlineCallback(val isOnline: MutableState<Boolean>) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) { isOnline.value = true }
    override fun onLost(network: Network) { isOnline.value = false }
}
