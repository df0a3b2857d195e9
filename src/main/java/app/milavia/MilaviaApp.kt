/*
 * Sets up process-wide services once, when the application starts and before any activity is
 * created: crash reporting if configured, the Rx context, preferences, the remote client, the
 * local database, a notification channel and event tracking. Preferences are initialized before
 * the remote client and database are touched.
 */
package app.milavia

import android.app.Application
import android.os.Build
import app.milavia.data.AppConfig
import app.milavia.data.Preferences
import app.milavia.data.db.AppDatabase
import app.milavia.data.remote.SupabaseManager
import app.milavia.server.LanServerService
import com.tellero.Tellero
import com.vallezo.android.sdk.rx.RxManager
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import org.lsposed.hiddenapibypass.HiddenApiBypass

class MilaviaApp : Application() {
    /**
     * Assigned once in onCreate and read-only outside this class; reading it before onCreate has
     * run throws UninitializedPropertyAccessException.
     */
    lateinit var database: AppDatabase
        private set

    override fun onCreate() {
        super.onCreate()

        val sentryDsn = AppConfig.sentryDsn
        // With no DSN configured, crash reporting is never initialized.
        if (sentryDsn.isNotEmpty()) {
            SentryAndroid.init(this) { options ->
                options.dsn = sentryDsn
                options.environment = "production"
                options.release = "0.20.0 (67)"
                options.tracesSampleRate = 0.2
                options.setDiagnosticLevel(SentryLevel.DEBUG)
                options.setTag("build.variant", "release")
                // Any package name containing "sideload" is tagged sideload; every other package
                // name is tagged playstore.
                options.setTag(
                    "app.flavor",
                    if (packageName.contains("sideload")) "sideload" else "playstore",
                )
            }
        }

        // Bypass hidden API restrictions on Android 11+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HiddenApiBypass.addHiddenApiExemptions("")
        }

        // Initialize RxManager app context
        try {
            RxManager.Builder.initAppContext(this)
        } catch (_: Exception) {
            // Non-fatal
        }

        Preferences.init(this)
        // Read only to evaluate the client getter at startup; the value is discarded.
        SupabaseManager.client
        database = AppDatabase.getInstance(this)
        LanServerService.createNotificationChannel(this)
        Tellero.instance.initialize(this, "YOUR_TELLERO_APP_KEY")
        Tellero.instance.trackEvent("app_started")
    }
}
