/*
 * Serves HTTP routes that list, upload and delete PDF templates kept in a "templates" folder under
 * the app's files directory. Each template is stored as "<id>.pdf" with an optional "<id>.name"
 * text file holding its display name, and the list route reads both back. Every route checks the
 * PIN first, and upload and delete are also refused in preview mode. The list reports tier "free"
 * in preview mode and "plus" otherwise.
 */
package app.milavia.server.routes

import android.content.Context
import app.milavia.server.blockIfPreview
import app.milavia.server.checkId
import app.milavia.server.checkPin
import app.milavia.server.dto.ErrorResponse
import app.milavia.server.dto.SuccessResponse
import app.milavia.server.dto.TemplateItem
import app.milavia.server.dto.TemplatesResponse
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
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import java.io.File
import java.util.UUID

/**
 * Uploads larger than 50 MiB (52,428,800 bytes) are rejected.
 */
private const val MAX_UPLOAD_BYTES = 50 * 1024 * 1024

fun Routing.templateRoutes(context: Context, serverPin: String, isPreviewMode: Boolean = false) {
    // The folder is created once, when the routes are registered, so later listing and writes find
    // it.
    val dir = File(context.filesDir, "templates").also { it.mkdirs() }

    get("/api/templates") {
        if (!checkPin(serverPin)) return@get
        // A null from listFiles gives an empty list; without a ".name" file the display name falls
        // back to the file's base name.
        val list = dir.listFiles()
            ?.filter { it.extension == "pdf" }
            ?.map { f -> TemplateItem(f.nameWithoutExtension, File(dir, "${f.nameWithoutExtension}.name").takeIf { it.exists() }?.readText() ?: f.nameWithoutExtension, "/api/files/template/${f.nameWithoutExtension}") }
            ?.sortedByDescending { it.name } ?: emptyList()
        call.respond(TemplatesResponse(templates = list, tier = if (isPreviewMode) "free" else "plus"))
    }

    post("/api/templates") {
        if (!checkPin(serverPin)) return@post
        if (blockIfPreview(isPreviewMode)) return@post
        val multipart = call.receive<MultiPartData>()
        // These values persist across parts, so a later part overrides an earlier one.
        var savedId: String? = null
        var templateName: String? = null
        var tooLarge = false
        multipart.forEachPart { part ->
            when (part) {
                is PartData.FileItem -> {
                    // At most one byte past the limit is read into memory before the size check
                    val bytes = part.provider().readRemaining(MAX_UPLOAD_BYTES + 1L).readByteArray()
                    if (bytes.size > MAX_UPLOAD_BYTES) {
                        tooLarge = true
                    } else {
                        val id = UUID.randomUUID().toString()
                        // A "name" form field sent before the file is overwritten here, so field
                        // "X" then file "a.pdf" stores "a".
                        templateName = part.originalFileName?.removeSuffix(".pdf") ?: "template"
                        File(dir, "$id.pdf").writeBytes(bytes)
                        savedId = id
                    }
                }
                is PartData.FormItem -> {
                    if (part.name == "name") templateName = part.value
                }
                else -> {}
            }
            part.dispose()
        }
        // The name is kept beside the file, for the list above.
        savedId?.let { id -> templateName?.let { File(dir, "$id.name").writeText(it) } }
        when {
            // The size error is checked first, so it wins over a saved file.
            tooLarge -> call.respond(HttpStatusCode.PayloadTooLarge, ErrorResponse("File too large (max 50 MB)"))
            savedId != null -> call.respond(SuccessResponse(id = savedId!!))
            else -> call.respond(HttpStatusCode.BadRequest, ErrorResponse("No file uploaded"))
        }
    }

    delete("/api/templates/{id}") {
        if (!checkPin(serverPin)) return@delete
        if (blockIfPreview(isPreviewMode)) return@delete
        val id = checkId(call.parameters["id"]) ?: return@delete
        File(dir, "$id.pdf").also { if (it.exists()) it.delete() }
        // Deleting a missing file only returns false, so success is sent even for unknown ids.
        File(dir, "$id.name").delete()
        call.respond(SuccessResponse())
    }
}
