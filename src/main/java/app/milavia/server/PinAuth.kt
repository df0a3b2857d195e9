package app.milavia.server

import app.milavia.server.dto.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.util.AttributeKey

/**
 * Call attribute key marking a request whose PIN has been validated.
 */
private val PinKey = AttributeKey<Boolean>("pinValidated")

/**
 * Only lowercase hex passes, so an uppercase UUID is rejected with 400.
 */
private val UUID_REGEX = Regex("^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$")

/** Returns true if [id] matches the standard UUID format required by the API. */
fun isValidId(id: String): Boolean = UUID_REGEX.matches(id)

/**
 * Validates [id] against the UUID format required by the API.
 * Returns the id string if valid; responds with HTTP 400 and returns null otherwise.
 * Covers both a missing (null) id and a malformed id.
 */
suspend fun RoutingContext.checkId(id: String?): String? {
    // A missing id and a malformed id get separate messages so clients can tell them apart.
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("Missing id"))
        return null
    }
    if (!isValidId(id)) {
        // When null is returned the 400 has already been sent, so the caller must return without
        // responding again.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("Invalid id"))
        return null
    }
    return id
}

/**
 * Returns true if the request carries a valid PIN via X-Milavia-Pin header or milavia-pin cookie.
 */
fun RoutingContext.requirePin(serverPin: String): Boolean {
    val headerPin = call.request.headers["X-Milavia-Pin"]
    // A header PIN is checked first and wins. An absent header is null and never equals the
    // non-null serverPin.
    if (headerPin == serverPin) return true

    val cookiePin = call.request.cookies["milavia-pin"]
    if (cookiePin == serverPin) return true

    return false
}

/**
 * Check PIN and respond with 401 if invalid. Returns true if request is authenticated.
 */
suspend fun RoutingContext.checkPin(serverPin: String): Boolean {
    if (requirePin(serverPin)) return true
    // The status is set before respond so the error body goes out as 401.
    call.response.status(HttpStatusCode.Unauthorized)
    call.respond(ErrorResponse("Invalid or missing PIN"))
    return false
}

/**
 * Responds with 403 when [isPreviewMode] is true.
 * Returns true if the request was blocked (caller should return immediately).
 */
suspend fun RoutingContext.blockIfPreview(isPreviewMode: Boolean): Boolean {
    // Callers must return when this is true because the 403 response has already been written.
    if (isPreviewMode) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("preview_mode"))
        return true
    }
    return false
}
