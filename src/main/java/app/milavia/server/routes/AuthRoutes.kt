/*
 * Serves the PIN login, status and asset-listing HTTP routes. The login handler keys every
 * rate-limiter call on the client's remote host: it checks for a lockout before reading the body,
 * then records a success, which also sets a cookie, or a failure, which adds a delay before
 * reporting the remaining attempts. The status route answers with no PIN check, while the asset
 * listing runs only after checkPin passes.
 */
package app.milavia.server.routes

import android.content.Context
import app.milavia.server.PinRateLimiter
import app.milavia.server.checkPin
import app.milavia.server.dto.ErrorResponse
import app.milavia.server.dto.PinRequest
import app.milavia.server.dto.PinResponse
import app.milavia.server.dto.StatusResponse
import io.ktor.http.ContentType
import io.ktor.http.Cookie
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.delay

fun Routing.authRoutes(serverPin: String, rateLimiter: PinRateLimiter) {
    post("/api/auth/pin") {
        // If the host lookup throws, every such client shares the single limiter entry "unknown".
        val remoteHost = try { call.request.local.remoteHost } catch (_: Exception) { "unknown" }

        if (rateLimiter.isLocked(remoteHost)) {
            // Rounds up to whole minutes: 61 seconds gives (61+59)/60 = 2, and 60 seconds gives 1.
            val minutes = (rateLimiter.lockoutRemainingSeconds(remoteHost) + 59) / 60
            call.response.status(HttpStatusCode.TooManyRequests)
            call.respond(ErrorResponse("Too many attempts. Try again in $minutes min."))
            return@post
        }

        val req = call.receive<PinRequest>()
        if (req.pin == serverPin) {
            rateLimiter.recordSuccess(remoteHost)
            call.response.cookies.append(Cookie("milavia-pin", serverPin, path = "/", httpOnly = false))
            call.respond(PinResponse(true))
        } else {
            rateLimiter.recordFailure(remoteHost)
            delay(2000)
            // Read after recordFailure, so the count already includes this failed attempt.
            val remaining = rateLimiter.remainingAttempts(remoteHost)
            call.respond(PinResponse(false, remaining))
        }
    }
}

fun Routing.statusRoute(context: Context, serverPin: String, isPreviewMode: Boolean = false) {
    get("/api/status") {
        // No PIN check on this endpoint.
        call.respond(StatusResponse(version = "0.20.0", requiresPin = true, previewMode = isPreviewMode))
    }

    // Diagnostic: lists the web assets packaged into the APK
    get("/api/debug/assets") {
        // Stops here when checkPin returns false; the asset list is sent only when it passes.
        if (!checkPin(serverPin)) return@get
        val files = listAssetsRecursive(context, "web")
        call.respondText(files.joinToString("\n"), ContentType.Text.Plain)
    }
}

private fun listAssetsRecursive(context: Context, path: String): List<String> {
    val children = context.assets.list(path) ?: return emptyList()
    // An empty listing is treated as a file, so an empty directory also appears as one path, e.g.
    // "web/index.html".
    if (children.isEmpty()) return listOf(path) // It's a file
    return children.flatMap { listAssetsRecursive(context, "$path/$it") }
}
