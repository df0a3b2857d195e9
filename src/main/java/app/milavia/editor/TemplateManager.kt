/*
 * Opens template PDFs stored as templateId.pdf under the app's files directory. Up to five open
 * renderers are kept in an access-ordered cache, and the least recently used one is closed when a
 * sixth is added. close releases all of them.
 */
package app.milavia.editor

import android.content.Context
import android.util.Log
import java.io.File

class TemplateManager(private val context: Context) : AutoCloseable {

    /**
     * Access order true moves an entry to the end on each get, so the iterator's first entry is
     * the least recently used.
     */
    private val cache = LinkedHashMap<String, PdfBackgroundRenderer>(5, 0.75f, true)
    private val maxCacheSize = 5

    fun getTemplatesDir(): File {
        val dir = File(context.filesDir, "templates")
        dir.mkdirs()
        return dir
    }

    fun getRenderer(templateId: String): PdfBackgroundRenderer? {
        cache[templateId]?.let { return it }

        val file = File(getTemplatesDir(), "$templateId.pdf")
        if (!file.exists()) return null

        return try {
            val renderer = PdfBackgroundRenderer(file)
            cache[templateId] = renderer
            evictIfNeeded()
            renderer
        } catch (e: Exception) {
            Log.w("TemplateManager", "Failed to open template $templateId", e)
            null
        }
    }

    fun hasTemplate(templateId: String): Boolean {
        return File(getTemplatesDir(), "$templateId.pdf").exists()
    }

    private fun evictIfNeeded() {
        while (cache.size > maxCacheSize) {
            val eldest = cache.entries.iterator().next()
            eldest.value.close()
            cache.remove(eldest.key)
        }
    }

    override fun close() {
        cache.values.forEach { it.close() }
        cache.clear()
    }
}
