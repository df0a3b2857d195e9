/*
 * Handles one multipart part, reporting outcomes through Ref holders the caller shares across
 * parts. Oversized file parts only set tooLarge; file and thumbnail parts are written as id-named
 * files; a folder form field sets folder. Parts with other names are ignored.
 */
package app.milavia.server.routes

import io.ktor.http.content.PartData
import io.ktor.utils.io.toByteArray
import java.io.File
import kotlin.io.writeBytes
import kotlin.jvm.internal.Ref
import kotlin.text.removeSuffix

internal suspend fun handleNotePart(
    data: PartData,
    tooLarge: Ref.BooleanRef,
    title: Ref.ObjectRef<String?>,
    pdfsDir: File,
    id: String,
    pdfSaved: Ref.BooleanRef,
    thumbnailsDir: File,
    thumbnailSaved: Ref.BooleanRef,
    folder: Ref.ObjectRef<String?>,
) {
    if (data is PartData.FileItem) {
        // The whole part is read into memory before the size check.
        val bytes = data.provider().toByteArray()
        // Uploads above 50 MiB are rejected
        if (bytes.size > 52428800) {
            tooLarge.element = true
        } else {
            when (data.name) {
                "file" -> {
                    // This is null when the client sends no file name, and other suffixes are
                    // kept.
                    title.element = data.originalFileName?.removeSuffix(".pdf")
                    File(pdfsDir, "$id.pdf").writeBytes(bytes)
                    pdfSaved.element = true
                }
                "thumbnail" -> {
                    File(thumbnailsDir, "$id.webp").writeBytes(bytes)
                    thumbnailSaved.element = true
                }
            }
        }
    } else if (data is PartData.FormItem) {
        if (data.name == "folder") {
            folder.element = data.value
        }
    }
    data.dispose()
}
