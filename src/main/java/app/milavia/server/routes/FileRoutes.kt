/*
 * Serves PDFs and WebP thumbnails from the app's private files directory to HTTP GET callers.
 * Every route runs checkPin before checkId and stops if either fails. It then resolves a path
 * under filesDir from the id and either sends a 404 with an ErrorResponse or streams the file with
 * explicit Content-Type and Cache-Control headers.
 */
package app.milavia.server.routes

import android.content.Context
import app.milavia.data.db.AppDatabase
import app.milavia.server.checkId
import app.milavia.server.checkPin
import app.milavia.server.dto.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import java.io.File

fun Routing.fileRoutes(context: Context, database: AppDatabase, serverPin: String) {
    get("/api/files/pdf/{id}") {
        if (!checkPin(serverPin)) return@get
        // A null from checkId ends the handler, so only the returned value is ever used to build
        // file paths.
        val id = checkId(call.parameters["id"]) ?: return@get

        // Check exports first, then pdfs, then background only
        val file = listOf(
            File(context.filesDir, "exports/$id.pdf"),
            File(context.filesDir, "pdfs/$id.pdf"),
            File(context.filesDir, "pdfs/${id}_background.pdf")
        ).firstOrNull { it.exists() }

        // Null means none of the three candidates exists. For example, if only
        // pdfs/7_background.pdf exists, id 7 serves that file instead of returning 404.
        if (file == null) {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("PDF not found"))
            return@get
        }
        // Headers are set before respondFile because they must be in place before the body is
        // written.
        call.response.header(HttpHeaders.ContentType, "application/pdf")
        call.response.header(HttpHeaders.CacheControl, "no-cache")
        call.respondFile(file)
    }

    get("/api/files/thumbnail/{id}") {
        if (!checkPin(serverPin)) return@get
        val id = checkId(call.parameters["id"]) ?: return@get
        // Thumbnails have a single location and no fallback.
        val file = File(context.filesDir, "thumbnails/$id.webp")
        if (!file.exists()) {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("Thumbnail not found"))
            return@get
        }
        call.response.header(HttpHeaders.ContentType, "image/webp")
        call.response.header(HttpHeaders.CacheControl, "no-cache")
        call.respondFile(file)
    }

    get("/api/files/template/{id}") {
        if (!checkPin(serverPin)) return@get
        val id = checkId(call.parameters["id"]) ?: return@get
        val file = File(context.filesDir, "templates/$id.pdf")
        if (!file.exists()) {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("Template not found"))
            return@get
        }
        call.response.header(HttpHeaders.ContentType, "application/pdf")
        // Unlike the other routes, templates may be cached by clients for 86400 seconds, which is
        // one day.
        call.response.header(HttpHeaders.CacheControl, "public, max-age=86400")
        call.respondFile(file)
    }

    get("/api/files/quicksign/{id}/{type}") {
        if (!checkPin(serverPin)) return@get
        val id = checkId(call.parameters["id"]) ?: return@get
        val type = call.parameters["type"] ?: "original"
        // Only the exact string "signed" selects signed.pdf. A missing type or "SIGNED" falls back
        // to original.pdf.
        val fileName = if (type == "signed") "signed.pdf" else "original.pdf"
        val file = File(context.filesDir, "quicksign/$id/$fileName")
        if (!file.exists()) {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("File not found"))
            return@get
        }
        call.response.header(HttpHeaders.ContentType, "application/pdf")
        call.response.header(HttpHeaders.CacheControl, "no-cache")
        call.respondFile(file)
    }
}
