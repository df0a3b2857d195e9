/*
 * Serves the note HTTP API by registering Ktor routes on a shared notes DAO and two storage
 * folders under the app's files directory, where PDFs are stored as "<id>.pdf" and thumbnails as
 * "<id>.webp". Each handler runs the PIN guard first, and every handler that changes data also
 * runs the preview-mode guard. Uploads stream their multipart parts to disk, then the handler
 * checks the size limit, fills in a thumbnail if needed and inserts the row. Every change to the
 * database is mirrored through SyncManager, and deletes also remove the note's local files.
 */
package app.milavia.server.routes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import app.milavia.data.FolderUtils
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.Note
import app.milavia.data.remote.SyncManager
import app.milavia.export.ThumbnailGenerator
import app.milavia.server.blockIfPreview
import app.milavia.server.checkId
import app.milavia.server.checkPin
import app.milavia.server.dto.ApiNote
import app.milavia.server.dto.ErrorResponse
import app.milavia.server.dto.NoteDetailResponse
import app.milavia.server.dto.NotesResponse
import app.milavia.server.dto.SuccessResponse
import app.milavia.server.dto.TrashResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.UUID

/**
 * Both the PDF and thumbnail parts are capped at 52,428,800 bytes each.
 */
private const val MAX_UPLOAD_BYTES = 50 * 1024 * 1024 // 50 MB

/**
 * Converts epoch-millisecond timestamps to ISO-8601 UTC text with Instant.toString, and copies the
 * other fields unchanged.
 */
fun Note.toApi(thumbnailUrl: String? = null) = ApiNote(
    id = id,
    title = title,
    createdAt = Instant.ofEpochMilli(createdAt).toString(),
    updatedAt = Instant.ofEpochMilli(updatedAt).toString(),
    folderPath = folderPath,
    thumbnailUrl = thumbnailUrl
)

/**
 * Both directories and the DAO are created once here, when the routes are registered, and every
 * handler below shares them.
 */
fun Routing.noteRoutes(context: Context, database: AppDatabase, serverPin: String, isPreviewMode: Boolean = false) {
    val noteDao = database.noteDao()
    // mkdirs ensures the folder exists before any upload writes to it; it does nothing if the
    // folder is already there.
    val pdfsDir = File(context.filesDir, "pdfs").apply { mkdirs() }
    val thumbnailsDir = File(context.filesDir, "thumbnails").apply { mkdirs() }

    // POST /api/notes -- create note (multipart upload)
    post("/api/notes") {
        if (!checkPin(serverPin)) return@post
        if (blockIfPreview(isPreviewMode)) return@post
        val id = UUID.randomUUID().toString()
        // These flags collect results across the parts of the upload, because the parts can arrive
        // in any order and the decisions are made only after all of them are read.
        var tooLarge = false
        var title: String? = null
        var folderPath = ""
        var pdfSaved = false
        var thumbnailSaved = false

        // Parts are handled in arrival order. A repeated "file" or "thumbnail" part writes over
        // the same id-named file, and a repeated form field overwrites the earlier value.
        val multipart = call.receive<MultiPartData>()
        multipart.forEachPart { part ->
            when (part) {
                is PartData.FormItem -> {
                    when (part.name) {
                        "title" -> title = part.value
                        "folderPath" -> folderPath = part.value
                    }
                }
                is PartData.FileItem -> {
                    when (part.name) {
                        "file" -> {
                            val destFile = File(pdfsDir, "$id.pdf")
                            // Copying at most limit+1 bytes is what shows an upload is oversized.
                            // A 52,428,800-byte file copies fully and is accepted, while a
                            // 52,428,801-byte file stops at limit+1 and is rejected.
                            val bytesWritten = destFile.outputStream().use { out ->
                                part.provider().copyTo(out, MAX_UPLOAD_BYTES.toLong() + 1)
                            }
                            // The oversized partial file is removed at once, but the loop goes on
                            // so that the remaining parts are still read and disposed of.
                            if (bytesWritten > MAX_UPLOAD_BYTES) {
                                destFile.delete()
                                tooLarge = true
                            } else {
                                pdfSaved = true
                            }
                        }
                        "thumbnail" -> {
                            val thumbFile = File(thumbnailsDir, "$id.webp")
                            val bytesWritten = thumbFile.outputStream().use { out ->
                                part.provider().copyTo(out, MAX_UPLOAD_BYTES.toLong() + 1)
                            }
                            if (bytesWritten > MAX_UPLOAD_BYTES) {
                                thumbFile.delete()
                                tooLarge = true
                            } else {
                                thumbnailSaved = true
                            }
                        }
                    }
                }
                else -> {}
            }
            // Each part is released after it is handled, whether it was used or ignored.
            part.dispose()
        }

        // Both files are deleted here because a part that fit the limit may already have been
        // saved before a later part went over it.
        if (tooLarge) {
            File(pdfsDir, "$id.pdf").delete()
            File(thumbnailsDir, "$id.webp").delete()
            call.respond(HttpStatusCode.PayloadTooLarge, ErrorResponse("File too large (max 50 MB)"))
            return@post
        }

        // A thumbnail alone is not enough. Without a saved PDF nothing is inserted, and an
        // uploaded thumbnail file stays on disk.
        if (!pdfSaved) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("No PDF file uploaded"))
            return@post
        }

        // Generate thumbnail from PDF if none was uploaded
        if (!thumbnailSaved) {
            // Any failure while rendering is logged and swallowed, so the note is still created,
            // just with no thumbnail.
            try {
                val pdfPath = File(pdfsDir, "$id.pdf")
                ParcelFileDescriptor.open(pdfPath, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                    val renderer = PdfRenderer(pfd)
                    try {
                        // The scale is the smaller of the two ratios, so the page fits inside a
                        // 200×280 box and keeps its aspect ratio.
                        renderer.openPage(0).use { page ->
                            val scale = minOf(200f / page.width, 280f / page.height)
                            // For a 612×792 page the ratios are 0.327 and 0.354. The scale is
                            // 0.327, which gives w=200 and h=258, because toInt truncates 258.8.
                            val w = (page.width * scale).toInt()
                            val h = (page.height * scale).toInt()
                            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                            // Pages render onto the bitmap as they are, so painting it white first
                            // keeps transparent page areas from showing up as transparent in the
                            // WebP.
                            Canvas(bitmap).drawColor(android.graphics.Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            val thumbFile = File(thumbnailsDir, "$id.webp")
                            FileOutputStream(thumbFile).use { out ->
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    // WEBP_LOSSY exists only from API 30. Older devices fall back
                                    // to the deprecated WEBP format at the same quality.
                                    bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, 80, out)
                                } else {
                                    @Suppress("DEPRECATION")
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 80, out)
                                }
                            }
                            bitmap.recycle()
                            // The flag is set only after compress has written the file, so a
                            // render failure leaves thumbnailPath null.
                            thumbnailSaved = true
                        }
                    } finally {
                        // The renderer is closed in finally before the file descriptor's use block
                        // closes the descriptor it reads from.
                        renderer.close()
                    }
                }
            } catch (e: Exception) {
                // This covers corrupt PDFs as well as write errors.
                Log.w("NoteRoutes", "Failed to generate thumbnail from PDF for $id", e)
            }
        }

        // The row stores the absolute path, while API responses use the thumbnail URL route
        // instead.
        val thumbnailPath = if (thumbnailSaved) File(thumbnailsDir, "$id.webp").absolutePath else null

        // A missing title becomes "Untitled" and a missing folder stays "" (the root). Each new
        // note starts at strokeVersion 1.
        val note = Note(
            id = id,
            title = title ?: "Untitled",
            folderPath = folderPath,
            thumbnailPath = thumbnailPath,
            strokeVersion = 1
        )
        // The row must exist before syncNote is called, because syncNote is given the DAO and the
        // id rather than the Note itself.
        noteDao.insert(note)

        // Sync the new note
        SyncManager.syncNote(context, noteDao, id)

        call.respond(SuccessResponse(id = id))
    }

    // GET /api/notes?folder= -- list notes and folders
    get("/api/notes") {
        if (!checkPin(serverPin)) return@get
        // A missing folder parameter lists the root, which is the empty path.
        val folderPath = call.request.queryParameters["folder"] ?: ""

        val notes = noteDao.getByFolder(folderPath)
        val allPaths = noteDao.getAllFolderPaths()
        // The direct child folder names are worked out from the flat list of every stored folder
        // path.
        val subfolders = FolderUtils.getChildFolderNames(allPaths, folderPath)

        // User stats
        val noteCount = noteDao.countAllNotes()
        // There is no note cap, so the limit is reported as Int.MAX_VALUE. The tree built next
        // drops the root path "" and any path starting with ".trash", then dedups and sorts the
        // rest.
        val maxNotes = Int.MAX_VALUE

        // Full folder tree (user-created only, excluding trash)
        val allFolders = allPaths.filter { it.isNotEmpty() && !it.startsWith(".trash") }
            .distinct()
            .sorted()

        // Every thumbnail URL carries ?t=updatedAt, so the URL changes whenever the note is
        // updated and clients fetch a fresh image.
        call.respond(
            NotesResponse(
                notes = notes.map { note ->
                    note.toApi(thumbnailUrl = "/api/files/thumbnail/${note.id}?t=${note.updatedAt}")
                },
                currentFolder = folderPath,
                childFolders = subfolders,
                tier = if (isPreviewMode) "free" else "plus",
                noteCount = noteCount,
                maxNotes = maxNotes,
                allFolders = allFolders
            )
        )
    }

    // GET /api/notes/{id} -- note detail
    get("/api/notes/{id}") {
        if (!checkPin(serverPin)) return@get
        // checkId returns null for a rejected id, and the handler then stops with no response of
        // its own.
        val id = checkId(call.parameters["id"]) ?: return@get

        val note = noteDao.getById(id)
        if (note == null) {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("Note not found"))
            return@get
        }

        call.respond(
            NoteDetailResponse(
                note = note.toApi(thumbnailUrl = "/api/files/thumbnail/${note.id}?t=${note.updatedAt}"),
                pdfUrl = "/api/files/pdf/${note.id}?t=${note.updatedAt}"
            )
        )
    }

    // PATCH /api/notes/{id} -- rename
    patch("/api/notes/{id}") {
        if (!checkPin(serverPin)) return@patch
        if (blockIfPreview(isPreviewMode)) return@patch
        val id = checkId(call.parameters["id"]) ?: return@patch
        // The title is written without first checking that the note exists.
        val req = call.receive<RenameRequest>()

        noteDao.updateTitle(id, req.title)
        SyncManager.syncTitle(id, req.title)

        call.respond(SuccessResponse())
    }

    // POST /api/notes/{id}/move -- move to folder
    post("/api/notes/{id}/move") {
        if (!checkPin(serverPin)) return@post
        if (blockIfPreview(isPreviewMode)) return@post
        val id = checkId(call.parameters["id"]) ?: return@post

        // The note's existence is checked before the request body is read, so an unknown id gets a
        // 404 without the body being parsed.
        val note = noteDao.getById(id)
        if (note == null) {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("Note not found"))
            return@post
        }

        val req = call.receive<MoveRequest>()
        noteDao.updateFolderPath(id, req.folder)
        SyncManager.syncFolderPath(id, req.folder)

        call.respond(SuccessResponse())
    }

    // POST /api/notes/{id}/trash -- move note to trash
    post("/api/notes/{id}/trash") {
        if (!checkPin(serverPin)) return@post
        if (blockIfPreview(isPreviewMode)) return@post
        val id = checkId(call.parameters["id"]) ?: return@post
        val note = noteDao.getById(id)
        if (note == null) {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("Note not found"))
            return@post
        }
        // The trash listing and the empty-trash route find trashed notes by the ".trash" path
        // prefix, so a trashed note is marked only by its folder path.
        val newPath = FolderUtils.toTrashPath(note.folderPath)
        noteDao.updateFolderPath(id, newPath)
        SyncManager.syncFolderPath(id, newPath)
        call.respond(SuccessResponse())
    }

    // POST /api/notes/{id}/restore -- restore note from trash
    post("/api/notes/{id}/restore") {
        if (!checkPin(serverPin)) return@post
        if (blockIfPreview(isPreviewMode)) return@post
        val id = checkId(call.parameters["id"]) ?: return@post
        val note = noteDao.getById(id)
        if (note == null) {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("Note not found"))
            return@post
        }
        // Only the folder path changes, so the note keeps its id and files and shows up again in
        // normal folder listings.
        val restoredPath = FolderUtils.fromTrashPath(note.folderPath)
        noteDao.updateFolderPath(id, restoredPath)
        SyncManager.syncFolderPath(id, restoredPath)
        call.respond(SuccessResponse())
    }

    // DELETE /api/notes/{id} -- delete note
    delete("/api/notes/{id}") {
        if (!checkPin(serverPin)) return@delete
        if (blockIfPreview(isPreviewMode)) return@delete
        val id = checkId(call.parameters["id"]) ?: return@delete

        // The note is read before anything is deleted so its strokeVersion can be handed to the
        // sync delete. An unknown id passes 0, and the rest of the steps still run.
        val note = noteDao.getById(id)
        SyncManager.deleteNote(id, note?.strokeVersion ?: 0)
        ThumbnailGenerator.delete(context, id)

        // Both the main PDF and an optional "<id>_background.pdf" are removed. File.delete simply
        // returns false when a file is absent.
        File(pdfsDir, "$id.pdf").delete()
        File(pdfsDir, "${id}_background.pdf").delete()

        // The row is removed last, after the sync and file cleanup that relied on it. The route
        // responds with success even when no note existed.
        noteDao.deleteById(id)

        call.respond(SuccessResponse())
    }

    // GET /api/notes/trash -- list trashed notes
    get("/api/notes/trash") {
        if (!checkPin(serverPin)) return@get
        // The listing includes notes in nested trash folders too, because it matches by prefix.
        val trashNotes = noteDao.getByFolderPrefix(".trash")
        call.respond(TrashResponse(
            notes = trashNotes.map { note ->
                note.toApi(thumbnailUrl = "/api/files/thumbnail/${note.id}?t=${note.updatedAt}")
            },
            tier = if (isPreviewMode) "free" else "plus"
        ))
    }

    // DELETE /api/notes/trash -- permanently delete all trashed notes
    delete("/api/notes/trash") {
        if (!checkPin(serverPin)) return@delete
        if (blockIfPreview(isPreviewMode)) return@delete
        val trashNotes = noteDao.getByFolderPrefix(".trash")
        // Each note goes through the same steps as a single delete, using the stored
        // strokeVersion. An empty trash skips the loop and still returns success.
        for (note in trashNotes) {
            SyncManager.deleteNote(note.id, note.strokeVersion)
            ThumbnailGenerator.delete(context, note.id)
            File(pdfsDir, "${note.id}.pdf").delete()
            File(pdfsDir, "${note.id}_background.pdf").delete()
            noteDao.deleteById(note.id)
        }
        call.respond(SuccessResponse())
    }
}
