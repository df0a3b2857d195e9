/*
 * Stores, lists and deletes quick-sign PDFs on disk, one subfolder per document under a
 * "quicksign" folder in the app's files directory, each named by a random UUID. Upload writes
 * original.pdf into a new subfolder. Listing turns each subfolder into a QuickSignDoc, marked
 * "signed" when signed.pdf also exists. Delete removes the subfolder. Every handler stops when
 * checkPin returns false, and upload and delete also stop when blockIfPreview returns true.
 */
package app.milavia.server.routes

import android.content.Context
import app.milavia.server.blockIfPreview
import app.milavia.server.checkId
import app.milavia.server.checkPin
import app.milavia.server.dto.ErrorResponse
import app.milavia.server.dto.QuickSignDoc
import app.milavia.server.dto.QuickSignResponse
import app.milavia.server.dto.SuccessResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.toByteArray
import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * The limit is checked only after a part has been read fully into memory, so it limits what is
 * written, not what is buffered.
 */
private const val MAX_UPLOAD_BYTES = 50 * 1024 * 1024 // 50 MB

fun Routing.quickSignRoutes(context: Context, serverPin: String, isPreviewMode: Boolean = false) {
    val quickSignDir = File(context.filesDir, "quicksign").apply { mkdirs() }

    get("/api/quicksign") {
        if (!checkPin(serverPin)) return@get

        // A null from listFiles falls through to the emptyList() at the end.
        val docs = quickSignDir.listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull { dir ->
                val orig = File(dir, "original.pdf")
                // A subfolder without original.pdf, such as one whose upload has not yet written
                // its file, is skipped.
                if (!orig.exists()) return@mapNotNull null
                val signed = File(dir, "signed.pdf")
                QuickSignDoc(
                    name = dir.name,
                    id = dir.name,
                    status = if (signed.exists()) "signed" else "pending",
                    createdAt = Instant.ofEpochMilli(orig.lastModified()).toString(),
                    originalUrl = "/api/files/quicksign/${dir.name}/original",
                    signedUrl = if (signed.exists()) "/api/files/quicksign/${dir.name}/signed" else null
                )
            }
            ?.sortedByDescending { it.createdAt }
            ?: emptyList()

        call.respond(
            QuickSignResponse(
                docs = docs,
                tier = if (isPreviewMode) "free" else "plus",
                usageCount = docs.size,
                limit = Int.MAX_VALUE,
                remaining = Int.MAX_VALUE
            )
        )
    }

    post("/api/quicksign") {
        if (!checkPin(serverPin)) return@post
        if (blockIfPreview(isPreviewMode)) return@post

        val uuid = UUID.randomUUID().toString()
        // The folder exists before the body is read, so each failure path below deletes it.
        val dir = File(quickSignDir, uuid).apply { mkdirs() }

        val multipart = call.receive<MultiPartData>()
        var saved = false
        var tooLarge = false
        multipart.forEachPart { part ->
            if (part is PartData.FileItem) {
                // With several file parts, each one within the limit overwrites original.pdf, so
                // the last one wins. One oversized part still fails the whole upload, because
                // tooLarge is checked before saved.
                val bytes = part.provider().toByteArray()
                if (bytes.size > MAX_UPLOAD_BYTES) {
                    tooLarge = true
                } else {
                    File(dir, "original.pdf").writeBytes(bytes)
                    saved = true
                }
            }
            // Each part is disposed, whether or not it is a file.
            part.dispose()
        }
        if (tooLarge) {
            dir.deleteRecursively()
            call.response.status(HttpStatusCode.PayloadTooLarge)
            call.respond(ErrorResponse("File too large (max 50 MB)"))
            return@post
        }
        if (!saved) {
            dir.deleteRecursively()
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("No file uploaded"))
            return@post
        }
        call.respond(SuccessResponse(id = uuid))
    }

    delete("/api/quicksign/{id}") {
        if (!checkPin(serverPin)) return@delete
        if (blockIfPreview(isPreviewMode)) return@delete
        // The value returned by checkId becomes the folder name, and the handler stops when it is
        // null.
        val id = checkId(call.parameters["id"]) ?: return@delete
        val dir = File(quickSignDir, id)
        // An unknown id still gets a success response.
        if (dir.exists()) dir.deleteRecursively()
        call.respond(SuccessResponse())
    }
}
