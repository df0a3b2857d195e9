/*
 * Seeds seven notes, one in each folder path, including the root "" and a small trash subtree. It
 * then checks exact-folder lookups, prefix lookups, the distinct folder list and the note count.
 * Last, it trashes one note and deletes it, expecting the note's stroke to be removed along with
 * it.
 */
package app.milavia.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.Note
import app.milavia.data.db.Stroke
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteDaoTest {
    private val db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext<Application>())
    private val dao = db.noteDao()

    @Test
    fun folderQueriesTheListAndLanServerUse() = runBlocking<Unit>(Dispatchers.IO) {
        // The database comes from getInstance rather than being built for this test, so it is
        // emptied first and countAllNotes can expect exactly 7.
        db.clearAllTables()
        for (path in listOf("", "a", "a/b", "a/b/c", "a/bc", ".trash", ".trash/a")) {
            dao.insert(Note(title = "in $path", folderPath = path))
        }

        // Titles are compared as sets, so the order the DAO returns rows in does not matter.
        fun titles(notes: List<Note>) = notes.map { it.title }.toSet()
        assertEquals(setOf("in a/b"), titles(dao.getByFolder("a/b")))
        assertEquals(setOf("in "), titles(dao.getByFolder("")))
        // The folder and its sub-folders, not the sibling "a/bc".
        assertEquals(setOf("in a/b", "in a/b/c"), titles(dao.getByFolderPrefix("a/b")))
        assertEquals(setOf("in .trash", "in .trash/a"), titles(dao.getByFolderPrefix(".trash")))
        assertEquals(setOf("", "a", "a/b", "a/b/c", "a/bc", ".trash", ".trash/a"), dao.getAllFolderPaths().toSet())
        assertEquals(7, dao.countAllNotes())

        // Moving to trash and deleting: the note's strokes go with it.
        val note = dao.getByFolder("a/bc").single()
        db.strokeDao().insert(Stroke(noteId = note.id, points = "[]"))
        // The assertion that follows expects three notes under ".trash", so toTrashPath must give
        // "a/bc" a path with that prefix.
        dao.updateFolderPath(note.id, FolderUtils.toTrashPath(note.folderPath))
        assertEquals(3, dao.getByFolderPrefix(".trash").size)
        dao.deleteById(note.id)
        assertNull(dao.getById(note.id))
        assertEquals(0, db.strokeDao().getByNoteId(note.id).size)
    }
}
