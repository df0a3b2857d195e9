/*
 * Stand-in for the licence server (API_BASE of ui/ActivateLicenseScreen.kt): redeeming a licence code and
 * deactivating it. It knows no codes, so it refuses every code as the real server refuses an unknown one:
 * 404 with a JSON error (a request without a code gets 400).
 */
package app.milavia.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LicenseStandIn(private val port: Int) {

    val url = "http://127.0.0.1:$port"

    private val server = embeddedServer(CIO, host = "127.0.0.1", port = port) {
        routing {
            post("/api/license/redeem") { call.refuse() }
            post("/api/license/deactivate") { call.refuse() }
        }
    }

    private suspend fun ApplicationCall.refuse() {
        val code = runCatching { Json.parseToJsonElement(receiveText()).jsonObject["code"]?.jsonPrimitive?.content }.getOrNull()
        if (code.isNullOrBlank()) respondText("""{"error":"Missing code."}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
        else respondText("""{"error":"Invalid activation code."}""", ContentType.Application.Json, HttpStatusCode.NotFound)
    }

    fun start(): LicenseStandIn = apply { server.start(wait = false) }

    fun stop() = server.stop(100, 1000)
}
