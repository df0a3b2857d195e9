/*
 * Serves the web front end bundled in the Android app's assets over Ktor. The root and any
 * unmatched path read files under "web/" through tryReadAsset. A path that is not a file falls
 * back to its own index.html, and a path that misses both gets the root index.html so the front
 * end can route it. A 404 is sent only when that index is missing too.
 */
package app.milavia.server.routes

import android.content.Context
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get

// Content types by file extension; unknown extensions fall back to application/octet-stream
private val mimeTypes = mapOf(
    "html"  to ContentType.Text.Html,
    "js"    to ContentType.Application.JavaScript,
    "css"   to ContentType.Text.CSS,
    "svg"   to ContentType("image", "svg+xml"),
    "png"   to ContentType.Image.PNG,
    "jpg"   to ContentType.Image.JPEG,
    "jpeg"  to ContentType.Image.JPEG,
    "webp"  to ContentType("image", "webp"),
    "woff"  to ContentType("font", "woff"),
    "woff2" to ContentType("font", "woff2"),
    "json"  to ContentType.Application.Json,
    "ico"   to ContentType("image", "x-icon"),
    "webmanifest" to ContentType.Application.Json,
)

fun Routing.staticRoutes(context: Context) {
    get("/") {
        val bytes = tryReadAsset(context, "web/index.html")
        if (bytes != null) {
            call.respondBytes(bytes, ContentType.Text.Html)
        } else {
            call.respondText("Web assets not bundled", ContentType.Text.Plain, HttpStatusCode.NotFound)
        }
    }

    get("{path...}") {
        // The tailcard segments are rejoined, so "/img/a.png" gives "img/a.png", and no segments
        // give "".
        val path = call.parameters.getAll("path")?.joinToString("/") ?: ""
        // Paths under api/ get no response from this handler.
        if (path.startsWith("api/")) return@get
        var assetPath = "web/$path"
        // A directory path falls back to its own index file, e.g. "docs" tries "web/docs" and then
        // "web/docs/index.html", which then gives the type below.
        val bytes = tryReadAsset(context, assetPath) ?: tryReadAsset(context, "$assetPath/index.html")?.also { assetPath += "/index.html" }
        if (bytes != null) {
            // The extension is taken from the resolved file, so "app.min.js" gives "js", and a
            // name with no dot gives "", which is served as octet-stream.
            val ext  = assetPath.substringAfterLast('.', "")
            val type = mimeTypes[ext] ?: ContentType.Application.OctetStream

            // Cache static assets (JS, CSS, fonts, images) — not HTML or manifest
            if (ext in setOf("js", "css", "svg", "woff", "woff2", "png", "jpg", "webp")) {
                call.response.header(HttpHeaders.CacheControl, "public, max-age=86400")
            }

            call.respondBytes(bytes, type)
        } else {
            // SPA fallback
            val index = tryReadAsset(context, "web/index.html")
            if (index != null) call.respondBytes(index, ContentType.Text.Html)
            else call.respondText("Not found", ContentType.Text.Plain, HttpStatusCode.NotFound)
        }
    }
}

/**
 * Any failure, such as a missing file, becomes null, and null starts the callers' fallbacks.
 */
private fun tryReadAsset(context: Context, path: String): ByteArray? =
    try { context.assets.open(path).use { it.readBytes() } } catch (_: Exception) { null }
