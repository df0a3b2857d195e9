package app.milavia

import app.milavia.stubs.BackendStandIn
import app.milavia.stubs.LicenseStandIn
import java.net.URI

/**
 * The stand-ins the tests talk to, started once per test JVM on the ports of the settings that point the app
 * at them (milavia.backend.url and milavia.license.url, set by Surefire).
 */
object TestEnv {
    val backend by lazy { BackendStandIn(port("milavia.backend.url", 18541)).start() }
    val license by lazy { LicenseStandIn(port("milavia.license.url", 18542)).start() }

    private fun port(property: String, default: Int) = System.getProperty(property)?.let { URI(it).port } ?: default
}
