package app.milavia.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import app.milavia.editor.BackgroundRenderer
import app.milavia.editor.InMemoryStroke
import app.milavia.editor.PageBackgroundConfig
import app.milavia.editor.StrokeRenderer
import java.io.File
import java.io.FileOutputStream

/**
 * Note thumbnails: the first page drawn small, kept at filesDir/thumbnails/<noteId>.webp, where
 * the note list, the LAN server and sync read them.
 */
object ThumbnailGenerator {
    private const val WIDTH = 200
    private const val HEIGHT = 280

    /** The first page (background and strokes) of a page pageWidth × pageHeight, 200 px wide. */
    fun render(
        strokes: List<InMemoryStroke>,
        pageWidth: Int,
        pageHeight: Int,
        background: PageBackgroundConfig = PageBackgroundConfig()
    ): Bitmap {
        val scale = if (pageWidth > 0) WIDTH.toFloat() / pageWidth else 1f
        val height = if (pageWidth > 0 && pageHeight > 0) (pageHeight * scale).toInt().coerceAtLeast(1) else HEIGHT
        val bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        BackgroundRenderer.drawForThumbnail(
            canvas, background.toBackgroundType(), background.spacingLevel, background.showDate, scale
        )
        canvas.scale(scale, scale)
        StrokeRenderer.drawAllStrokes(canvas, strokes)
        return bitmap
    }

    /** Writes the bitmap as the note's thumbnail and returns the file. */
    fun save(context: Context, noteId: String, bitmap: Bitmap): File {
        val dir = File(context.filesDir, "thumbnails").apply { mkdirs() }
        val file = File(dir, "$noteId.webp")
        FileOutputStream(file).use { out ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, 80, out)
            } else {
                @Suppress("DEPRECATION")
                bitmap.compress(Bitmap.CompressFormat.WEBP, 80, out)
            }
        }
        return file
    }

    fun delete(context: Context, noteId: String) {
        File(context.filesDir, "thumbnails/$noteId.webp").delete()
    }
}
