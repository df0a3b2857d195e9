package app.milavia.export

import android.content.Context
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.StrokePointConverter
import app.milavia.data.remote.StrokeSyncSerializer
import app.milavia.editor.InMemoryStroke
import app.milavia.editor.PenStyle
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Backup of every note into one zip: notes.json (the note rows), strokes/<id>.json (in the sync
 * file format) and each note's files under their filesDir paths (pdfs/, exports/, thumbnails/).
 */
object BackupExporter {
    /** [current] of [total] notes written; [noteTitle] is the last one. */
    data class ExportProgress(val current: Int, val total: Int, val noteTitle: String)

    /**
     * Writes the backup to [outFile]. Returns false, writing nothing, when there are no notes.
     * File work runs on the IO dispatcher; [onProgress] is called on the caller's.
     */
    suspend fun exportAllNotes(context: Context, outFile: File, onProgress: (ExportProgress) -> Unit): Boolean {
        val db = AppDatabase.getInstance(context)
        val notes = db.noteDao().getAll()
        if (notes.isEmpty()) return false
        val zip = withContext(Dispatchers.IO) { ZipOutputStream(outFile.outputStream()) }
        try {
            notes.forEachIndexed { index, note ->
                withContext(Dispatchers.IO) {
                    val strokes = db.strokeDao().getByNoteId(note.id).map {
                        InMemoryStroke(
                            it.id, StrokePointConverter.fromJson(it.points).toMutableList(), it.strokeWidth, it.color,
                            try { PenStyle.valueOf(it.penStyle) } catch (_: Exception) { PenStyle.BALLPEN }
                        )
                    }
                    // Pages are canvasHeight tall; the last page is the one holding the lowest point.
                    val maxY = strokes.flatMap { it.points }.maxOfOrNull { it.y } ?: 0f
                    val pageCount = if (note.canvasHeight > 0) (maxY / note.canvasHeight).toInt() + 1 else 1
                    zip.putNextEntry(ZipEntry("strokes/${note.id}.json"))
                    zip.write(StrokeSyncSerializer.serialize(
                        strokes, note.pageBackgrounds, pageCount, note.canvasWidth, note.canvasHeight
                    ).toByteArray(Charsets.UTF_8))
                    zip.closeEntry()
                    for (path in listOf("pdfs/${note.id}.pdf", "pdfs/${note.id}_background.pdf", "exports/${note.id}.pdf", "thumbnails/${note.id}.webp")) {
                        val file = File(context.filesDir, path)
                        if (!file.exists()) continue
                        zip.putNextEntry(ZipEntry(path))
                        file.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
                onProgress(ExportProgress(index + 1, notes.size, note.title))
            }
            withContext(Dispatchers.IO) {
                zip.putNextEntry(ZipEntry("notes.json"))
                zip.write(Gson().toJson(notes).toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }
        } finally {
            zip.close()
        }
        return true
    }
}
