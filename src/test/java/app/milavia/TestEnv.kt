package app.milavia

import app.milavia.stubs.BackendStandIn
import app.milavia.stubs.LicenseStandIn
import java.net.URI
import java.time.OffsetDateTime
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The stand-ins the tests talk to, started once per test JVM on the ports of the settings that point the app
 * at them (milavia.backend.url and milavia.license.url, set by Surefire).
 */
object TestEnv {
    val backend by lazy { BackendStandIn(port("milavia.backend.url", 18541)).start() }
    val license by lazy { LicenseStandIn(port("milavia.license.url", 18542)).start() }

    /** A one-page PDF, as small as the format allows. */
    const val MINIMAL_PDF = "%PDF-1.4\n" +
        "1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
        "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
        "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 400]>>endobj\n" +
        "trailer<</Root 1 0 R>>\n%%EOF\n"

    /** The one way to a paid plan: the user_profiles row that only test code may add (the backend starts unpaid). */
    fun addPaidPlan(userId: String) = backend.insertRow("user_profiles", buildJsonObject {
        put("id", userId)
        put("subscription_period_end", OffsetDateTime.now().plusDays(30).toString())
        put("subscription_status", "active")
    })

    private fun port(property: String, default: Int) = System.getProperty(property)?.let { URI(it).port } ?: default
}
