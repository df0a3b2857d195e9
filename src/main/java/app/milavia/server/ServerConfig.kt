/*
 * Sets up a Ktor app so bodies are read and written as JSON, browsers on any origin may call the
 * API with the PIN header, and any uncaught exception becomes a 500 JSON error.
 */
package app.milavia.server

import app.milavia.server.dto.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respond
import kotlinx.serialization.json.Json

/**
 * Installs JSON content negotiation, CORS and a catch-all error handler.
 */
fun Application.configureServer() {
    install(ContentNegotiation) {
        json(Json {
            prettyPrint = false
            // Lenient parsing accepts loosely formatted JSON, and extra fields a client sends are
            // ignored rather than failing decoding.
            isLenient = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        })
    }

    install(CORS) {
        anyHost()
        // Browsers reject a cross-origin custom header unless it is listed here, so the header
        // read by requirePin must stay allowed.
        allowHeader("X-Milavia-Pin")
        allowHeader(HttpHeaders.ContentType)
        allowMethod(HttpMethod.Get)
        allowMethod(HttpMethod.Post)
        allowMethod(HttpMethod.Patch)
        allowMethod(HttpMethod.Delete)
        allowMethod(HttpMethod.Options)
    }

    install(StatusPages) {
        exception<Throwable> { call, cause ->
            call.response.status(HttpStatusCode.InternalServerError)
            // The exception's own message goes to the client, with a generic text only when it is
            // null.
            call.respond(ErrorResponse(cause.message ?: "Internal server error"))
        }
    }
}
