package app.milavia.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Renders PDF pages as background bitmaps.
 */
class PdfBackgroundRenderer(file: File) : AutoCloseable {

    private val fileDescriptor: ParcelFileDescriptor =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    private val renderer: PdfRenderer = try { PdfRenderer(fileDescriptor) } catch (e: Exception) { fileDescriptor.close(); throw e }

    val pageCount: Int get() = renderer.pageCount

    // Rendered pages keyed by page index, reused while the requested width matches.
    private val pageCache: MutableMap<Int, Bitmap> = LinkedHashMap()

    // Guards all access to [renderer] and [pageCache].
    private val lock = Any()

    /**
     * Render a PDF page filling the given width, with natural height.
     * When [useCache] is false, the result is returned directly without caching.
     */
    fun renderPageFillWidth(pageIndex: Int, width: Int, useCache: Boolean = true): Bitmap {
        synchronized(lock) {
            if (useCache) {
                val cached = pageCache[pageIndex]
                // The cached bitmap is shared, so callers must not recycle it. A width change
                // forces a re-render.
                if (cached != null && cached.width == width) return cached
            }

            // use closes the page, because PdfRenderer allows only one open page at a time.
            return renderer.openPage(pageIndex).use { page ->
                val pageWidth = page.width.toFloat().coerceAtLeast(1f)
                // Example: a 612x792 page at width 1080 gives a height of 1397.
                val bitmapHeight = (page.height * (width / pageWidth)).toInt().coerceAtLeast(1)

                val bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888)
                // Fills with white first so transparent PDF areas don't stay transparent.
                Canvas(bitmap).drawColor(Color.WHITE)

                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                if (useCache) {
                    // Recycles the earlier bitmap for this index, so a bitmap cached at an older
                    // width becomes unusable.
                    pageCache[pageIndex]?.recycle()
                    pageCache[pageIndex] = bitmap
                    // Keep at most five pages: drop the lowest page index other than this one.
                    if (pageCache.size > 5) {
                        // Example: with pages 0 to 4 cached, rendering page 5 evicts page 0.
                        pageCache.keys.filter { it != pageIndex }.minOrNull()?.let { evictKey ->
                            pageCache.remove(evictKey)?.recycle()
                        }
                    }
                }
                bitmap
            }
        }
    }

    /**
     * Get the natural height of a PDF page when rendered at the given width.
     * Lightweight — does NOT render a bitmap.
     */
    fun naturalHeightForWidth(pageIndex: Int, width: Int): Int {
        // A non-positive width returns 0 without opening the page.
        if (width <= 0) return 0
        synchronized(lock) {
            return renderer.openPage(pageIndex).use { page ->
                val pageWidth = page.width.toFloat().coerceAtLeast(1f)
                (page.height * (width / pageWidth)).toInt().coerceAtLeast(1)
            }
        }
    }

    /**
     * Render a PDF page as a bitmap that fits within the given dimensions.
     * Returns the page centered on a white background.
     */
    fun renderPage(pageIndex: Int, viewportWidth: Int, viewportHeight: Int): Bitmap {
        synchronized(lock) {
            val bitmap = Bitmap.createBitmap(viewportWidth, viewportHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)

            renderer.openPage(pageIndex).use { page ->
                val pageWidth = page.width.toFloat()
                val pageHeight = page.height.toFloat()

                // Scale to fit within viewport while maintaining aspect ratio
                val scaleX = viewportWidth / pageWidth
                val scaleY = viewportHeight / pageHeight
                // Example: a 600x800 page in a 1200x1200 viewport scales by 1.5 to 900x1200, with
                // a left offset of 150.
                val scale = minOf(scaleX, scaleY)

                val renderWidth = (pageWidth * scale).toInt()
                val renderHeight = (pageHeight * scale).toInt()

                // Center the rendered page
                val left = (viewportWidth - renderWidth) / 2
                val top = (viewportHeight - renderHeight) / 2

                val pageBitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888)
                val pageCanvas = Canvas(pageBitmap)
                pageCanvas.drawColor(Color.WHITE)
                page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                canvas.drawBitmap(pageBitmap, left.toFloat(), top.toFloat(), null)
                pageBitmap.recycle()
            }
            return bitmap
        }
    }

    /**
     * Cached bitmaps that were handed out are recycled here, so they must not be used after close.
     */
    override fun close() {
        synchronized(lock) {
            for (bitmap in pageCache.values) {
                bitmap.recycle()
            }
            pageCache.clear()
            renderer.close()
            fileDescriptor.close()
        }
    }
}
