/*
 * Runs BackupExporter.exportAllNotes against the Room database under Robolectric, first with an
 * empty database and then with two notes, one stroke and one PDF file. It checks the progress
 * callbacks and the zip entries notes.json, strokes/<id>.json and pdfs/<id>.pdf. Everything runs
 * on Dispatchers.IO inside runBlocking, so the DAO and exporter calls finish before each
 * assertion.
 */
package app.milavia.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.Note
import app.milavia.data.db.Stroke
import app.milavia.data.remote.StrokeSyncSerializer
import app.milavia.export.BackupExporter
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class BackupExporterTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = AppDatabase.getInstance(context)

    @Test
    fun backupHoldsTheNotesItReports() = runBlocking<Unit>(Dispatchers.IO) {
        // Clearing first means the empty-export assertion does not depend on rows left behind by
        // other tests using the same database.
        db.clearAllTables()
        val out = File(context.cacheDir, "backup.zip")
        // With no notes, the export is expected to return false, and the progress callback is
        // ignored.
        assertFalse(BackupExporter.exportAllNotes(context, out) {})

        val notes = listOf(Note(title = "One"), Note(title = "Two", folderPath = "a"))
        notes.forEach { db.noteDao().insert(it) }
        db.strokeDao().insert(Stroke(noteId = notes[1].id, points = """[{"x":1.0,"y":2.0,"pressure":1.0}]"""))
        // Only note One gets a PDF file, placed at filesDir/pdfs/<id>.pdf.
        val pdf = File(context.filesDir, "pdfs/${notes[0].id}.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF") }
        val progress = mutableListOf<BackupExporter.ExportProgress>()
        BackupExporter.exportAllNotes(context, out) { progress += it }

        // Two notes give one callback each, in order: (1, 2) and then (2, 2).
        assertEquals(listOf(1 to 2, 2 to 2), progress.map { it.current to it.total })
        ZipFile(out).use { zip ->
            val ids = JsonParser.parseString(zip.getInputStream(zip.getEntry("notes.json")).reader().readText())
                .asJsonArray.map { it.asJsonObject["id"].asString }
            assertEquals(notes.map { it.id }.toSet(), ids.toSet())
            val strokes = notes.map { note ->
                StrokeSyncSerializer.deserialize(zip.getInputStream(zip.getEntry("strokes/${note.id}.json")).reader().readText())!!.strokes.size
            }
            // Every note has a strokes entry, even note One with no strokes; the counts are 0 for
            // note One and 1 for note Two.
            assertEquals(listOf(0, 1), strokes)
            assertEquals("%PDF", zip.getInputStream(zip.getEntry("pdfs/${notes[0].id}.pdf")).reader().readText())
        }
        // Deleted at the end so the file does not carry over into other tests that share filesDir.
        pdf.delete()
    }
}
