/*
 * Foreground service that hosts the LAN server, driven by ACTION_START and ACTION_STOP intents.
 * Starting picks a six-digit PIN and a free port and publishes them, with the device IP and mode,
 * through companion StateFlows that other code can observe. It then builds and starts the server,
 * posts an ongoing notification with a Stop action, and registers a Wi-Fi callback that stops
 * everything when a Wi-Fi network is lost. Stopping clears the shared state and ends the service.
 */
package app.milavia.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder

import app.milavia.MainActivity
import app.milavia.MilaviaApp

import com.tellero.Tellero

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.security.SecureRandom

import kotlin.io.use
import kotlin.random.asKotlinRandom

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LanServerService : Service() {

    companion object {
        const val CHANNEL_ID = "lan_server"
        const val NOTIFICATION_ID = 42
        const val ACTION_START = "app.milavia.server.START"
        const val ACTION_STOP = "app.milavia.server.STOP"
        const val EXTRA_PREVIEW_MODE = "app.milavia.server.PREVIEW_MODE"

        /**
         * Companion flows outlive each service instance, so they hold what readers see even while
         * no service exists; stopServer resets all of them except the port, which keeps its last
         * value.
         */
        private val _isRunning = MutableStateFlow(false)
        val isRunning: StateFlow<Boolean> = _isRunning

        private val _currentPin = MutableStateFlow<String?>(null)
        val currentPin: StateFlow<String?> = _currentPin

        private val _currentIp = MutableStateFlow<String?>(null)
        val currentIp: StateFlow<String?> = _currentIp

        private val _currentPort = MutableStateFlow(8080)
        val currentPort: StateFlow<Int> = _currentPort

        private val _isPreviewMode = MutableStateFlow(false)
        val isPreviewMode: StateFlow<Boolean> = _isPreviewMode

        /**
         * Returns the first IPv4 address found on an up, non-loopback interface, in enumeration
         * order; if none is found or enumeration throws, the result is null.
         */
        fun getLocalIpAddress(): String? {
            try {
                for (intf in NetworkInterface.getNetworkInterfaces()) {
                    if (intf.isLoopback || !intf.isUp) continue
                    for (addr in intf.inetAddresses) {
                        if (addr is Inet4Address && !addr.isLoopbackAddress) {
                            return addr.hostAddress
                        }
                    }
                }
            } catch (_: Exception) {}
            return null
        }

        /**
         * Returns false when there is no active network or its capabilities are unavailable; only
         * the active network's transport is checked.
         */
        fun isWifiConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }

        /**
         * The channel must exist before a notification on CHANNEL_ID is posted; creating it again
         * with the same ID only updates its name and description.
         */
        fun createNotificationChannel(context: Context) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "LAN Server",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shows when the LAN web server is running"
            }
            val manager = context.getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(channel)
        }
    }

    private var server: LanServer? = null
    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startServer(intent.getBooleanExtra(EXTRA_PREVIEW_MODE, false))
            ACTION_STOP -> stopServer()
        }
        // START_NOT_STICKY means a killed process does not recreate the service, so the server
        // stays down until a new ACTION_START arrives.
        return START_NOT_STICKY
    }

    private fun startServer(previewMode: Boolean) {
        // A repeated ACTION_START while running is ignored, which keeps the current PIN and port
        // valid.
        if (server != null) return

        val app = application as MilaviaApp
        val pin = generatePin()
        val port = findAvailablePort()

        // These are published before the server starts; isRunning turns true only after start has
        // returned.
        _currentPin.value = pin
        _currentPort.value = port
        _isPreviewMode.value = previewMode

        val lanServer = LanServer(
            context = this,
            database = app.database,
            pin = pin,
            port = port,
            isPreviewMode = previewMode,
        )
        lanServer.start()
        server = lanServer
        _isRunning.value = true

        Tellero.instance.trackEvent("lan_server_started", mapOf("mode" to if (previewMode) "preview" else "full"))

        // The IP is looked up after the server is up; if none is found, the notification shows
        // "unknown".
        val ip = getLocalIpAddress() ?: "unknown"
        _currentIp.value = ip
        startForeground(NOTIFICATION_ID, buildNotification(ip, port, pin))

        registerWifiCallback()
    }

    /**
     * This is also reached from onDestroy and the Wi-Fi callback, so every step works on
     * already-cleared fields. stopSelf leads to onDestroy, which calls this again and finds
     * nothing left to stop.
     */
    private fun stopServer() {
        unregisterWifiCallback()
        server?.stop()
        server = null
        _isRunning.value = false
        _currentPin.value = null
        _currentIp.value = null
        _isPreviewMode.value = false
        stopSelf()
    }

    override fun onDestroy() {
        stopServer()
        super.onDestroy()
    }

    private fun buildNotification(ip: String?, port: Int, pin: String): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, LanServerService::class.java).apply { action = ACTION_STOP },
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Reads the preview flag from companion state, which startServer sets before building the
        // notification.
        val modeLabel = if (_isPreviewMode.value) "Milavia LAN Server (Preview)" else "Milavia LAN Server"

        // VISIBILITY_SECRET keeps this notification, which shows the PIN, off the secure lock
        // screen.
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(modeLabel)
            .setContentText("http://$ip:$port — PIN: $pin")
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .setContentIntent(openIntent)
            .addAction(Notification.Action.Builder(null, "Stop", stopIntent).build())
            .build()
    }

    private fun registerWifiCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Fires for any lost network matching the Wi-Fi request and stops the server on the
            // main thread.
            override fun onLost(network: Network) {
                stopServer()
            }
        }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        // Delivered on the main thread, where the server is started and stopped.
        cm.registerNetworkCallback(request, callback, android.os.Handler(android.os.Looper.getMainLooper()))
        connectivityCallback = callback
    }

    private fun unregisterWifiCallback() {
        connectivityCallback?.let { callback ->
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Exceptions from unregistering are swallowed, such as when the system no longer holds
            // the callback.
            try { cm.unregisterNetworkCallback(callback) } catch (_: Exception) {}
        }
        connectivityCallback = null
    }

    private fun generatePin(): String {
        // The draw is uniform over 100000..999999, so the PIN always has six digits and never a
        // leading zero.
        return (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
    }

    /**
     * Probes ports 8080 through 8089 in order and returns the first one a socket can bind; if all
     * ten fail, it falls back to 8080.
     */
    private fun findAvailablePort(): Int {
        for (port in 8080..8089) {
            try {
                // use closes the probe socket before the return, releasing the port for the server
                // to bind.
                ServerSocket(port).use { return port }
            } catch (_: Exception) {
                continue
            }
        }
        return 8080
    }
}
