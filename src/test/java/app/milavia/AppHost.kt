package app.milavia

import android.app.Service
import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way Android does (MilaviaApp, then the launcher MainActivity) inside Robolectric, with the
 * backend and licence stand-ins running on this machine and the app's settings pointing at them. Prints their
 * addresses and the screen's semantics tree, writes target/app-screen.png, then keeps the app up for
 * -Dapp.seconds, pumping the main looper and running the services the app starts, as Android would (so the LAN
 * server, once switched on, answers). The screen is a 10.3" e-ink tablet's, 1404 x 1872 px at 240 dpi
 * (936 x 1248 dp), so the note list shows its sidebar (from 600 dp). Users for the backend: -Dapp.users=email:password[,email:password].
 * Not a test: its name keeps it out of `mvn test`.
 * Run: mvn -q test -Dtest=AppHost [-Dapp.seconds=60] [-Dapp.users=me@example.org:secret]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w936dp-h1248dp-port-hdpi")
class AppHost {
    init {
        println("Backend stand-in: ${TestEnv.backend.url}")
        println("Licence stand-in: ${TestEnv.license.url}")
        System.getProperty("app.users").orEmpty().split(',').filter { ':' in it }.forEach {
            val (email, password) = it.split(':', limit = 2)
            println("User $email: ${TestEnv.backend.addUser(email, password)}")
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // A device has an ANDROID_ID (the licence calls send it); Robolectric's has none.
        Settings.Secure.putString(compose.activity.contentResolver, Settings.Secure.ANDROID_ID, "app-host")
        compose.waitForIdle()
        println(compose.onRoot().printToString())
        val png = File("target/app-screen.png")
        png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath}")
        val until = System.currentTimeMillis() + 1000 * (System.getProperty("app.seconds") ?: "0").toLong()
        val app = shadowOf(compose.activity.application)
        val services = HashMap<String, ServiceController<out Service>>()
        var startId = 0
        while (System.currentTimeMillis() < until) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            // Robolectric only records startService: deliver each start to its service, created once.
            generateSequence { app.nextStartedService }.forEach { intent ->
                val name = intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                val controller = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                }
                controller.withIntent(intent).startCommand(0, ++startId)
            }
            Thread.sleep(100)
        }
    }
}
