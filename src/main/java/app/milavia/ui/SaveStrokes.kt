/*
 * Saves a note from the editor in full, on IO: first the quick local save, then a thumbnail and,
 * when a DrawCanvas is given, a PDF export, then the cloud push when sync is on. Thumbnail and PDF
 * failures are logged and skipped so the rest still runs. hasLocalChanges is cleared only at the
 * very end, so an exception from the sync step leaves it set.
 */
package app.milavia.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import android.util.Log
import app.milavia.data.Preferences
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.data.db.SyncStatus
import app.milavia.data.remote.StrokeSyncSerializer
import app.milavia.data.remote.SyncManager
import app.milavia.data.remote.syncStrokesAndThumbnail
import app.milavia.editor.CanvasState
import app.milavia.editor.DrawCanvas
import app.milavia.editor.StrokeRenderer
import app.milavia.export.ThumbnailGenerator
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full save: the local save, the note's PDF (exports/<noteId>.pdf, every page as the canvas draws
 * it) and thumbnail, then the cloud sync when it is on. A note not yet in the cloud is pushed
 * whole; a synced one gets a new strokes version, its thumbnail and its PDF.
 */
internal suspend fun saveStrokes(
    context: Context,
    strokeDao: StrokeDao,
    noteDao: NoteDao,
    noteId: String,
    canvasState: CanvasState,
    dc: DrawCanvas?,
    title: String
) = withContext(Dispatchers.IO) {
    saveStrokesQuick(AppDatabase.getInstance(context), strokeDao, noteDao, noteId, canvasState, title)
    // A copy of the strokes, so the thumbnail and the sync payload are built from one snapshot
    // even if the canvas changes meanwhile.
    val strokes = canvasState.strokes.toList()
    val thumbnail = try {
        if (dc != null) {
            val page = dc.renderPage(0)
            // Keeps the page's aspect ratio at 200 px wide: a 1000×1400 page gives 200×280. The
            // floor of 1 guards a very wide page whose height would round to 0, which
            // createScaledBitmap rejects.
            val height = (page.height * THUMBNAIL_WIDTH / page.width).coerceAtLeast(1)
            // createScaledBitmap can return the same bitmap when the size already matches, so the
            // source is recycled only when a new one was made.
            Bitmap.createScaledBitmap(page, THUMBNAIL_WIDTH, height, true).also { if (it !== page) page.recycle() }
        } else {
            // Falls back to the viewport width when no stored canvas width is above 0.
            val width = if (canvasState.storedCanvasWidth > 0) canvasState.storedCanvasWidth else canvasState.viewportWidth
            // Rendering locks on the StrokeRenderer object, so it never runs at the same time as
            // another render that locks on it.
            synchronized(StrokeRenderer) {
                ThumbnailGenerator.render(strokes, width, canvasState.pageHeight.toInt(), canvasState.getPageBackground(0))
            }
        }
    } catch (e: Exception) {
        Log.e("EditorSave", "SAVE: thumbnail FAILED for $noteId", e)
        null
    }
    // The bitmap is recycled once written; when thumbnail rendering failed, thumbFile is null and
    // no path is saved.
    val thumbFile = thumbnail?.let { bitmap ->
        ThumbnailGenerator.save(context, noteId, bitmap).also { bitmap.recycle() }
    }
    thumbFile?.let { noteDao.saveThumbnail(noteId, it.absolutePath) }
    if (dc != null) {
        try {
            exportPdf(context, noteId, canvasState.pageCount, dc)
        } catch (e: Exception) {
            Log.e("EditorSave", "SAVE: PDF export FAILED for $noteId", e)
        }
    }

    // Read after the quick save, so the row reflects it.
    val note = noteDao.getById(noteId)
    if (Preferences.cloudSyncEnabled && note != null) {
        // A LOCAL_ONLY note has never reached the cloud, so it is pushed whole instead of as a new
        // strokes version.
        if (note.syncStatus == SyncStatus.LOCAL_ONLY.name) {
            SyncManager.syncNote(context, noteDao, noteId, strokeDao)
        } else {
            val json = StrokeSyncSerializer.serialize(
                strokes, note.pageBackgrounds, canvasState.pageCount, note.canvasWidth, note.canvasHeight
            )
            val start = System.currentTimeMillis()
            // The upload uses SyncManager's lock for this note and the note's current
            // strokeVersion; the PDF is synced after the strokes.
            syncStrokesAndThumbnail(SyncManager.lockFor(noteId), start, noteId, note.strokeVersion, json, noteDao, thumbFile, start)
            SyncManager.syncPdf(context, noteId)
        }
    }
    canvasState.hasLocalChanges = false
}

/** Writes every page, as the canvas draws it, to exports/<noteId>.pdf. */
private fun exportPdf(context: Context, noteId: String, pageCount: Int, dc: DrawCanvas) {
    val document = PdfDocument()
    try {
        // At least one page is always written; PDF page numbers start at 1.
        for (i in 0 until pageCount.coerceAtLeast(1)) {
            val bitmap = dc.renderPage(i)
            val page = document.startPage(PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, i + 1).create())
            page.canvas.drawBitmap(bitmap, 0f, 0f, null)
            document.finishPage(page)
            // Each page bitmap is freed once drawn, so only one page's bitmap is held at a time.
            bitmap.recycle()
        }
        val file = File(context.filesDir, "exports/$noteId.pdf")
        // Creates the exports folder on first use.
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { document.writeTo(it) }
    } finally {
        // Closed even when rendering or writing throws.
        document.close()
    }
}

/**
 * Thumbnail width in pixels; the height follows the page's aspect ratio.
 */
private const val THUMBNAIL_WIDTH = 200
