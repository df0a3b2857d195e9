/*
 * Stand-in for Android's PDF engine (pdfium behind android.graphics.pdf.PdfRenderer, Skia's PDF backend behind
 * PdfDocument), which the Robolectric host lacks: Robolectric shadows doing the same work with Apache PDFBox.
 * Registered for every test and the start in src/test/resources/robolectric.properties. Called members only.
 */
package app.milavia.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.OutputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.ReflectionHelpers.callConstructor

/** Reads the PDF behind the descriptor; pages are rendered by PDFBox. */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Read from the descriptor without closing it: the caller owns it.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        // Only the index is checked here, while the real openPage also throws
        // IllegalStateException when the renderer is closed or another page is still open.
        if (index !in 0 until document.numberOfPages) throw IllegalArgumentException("Invalid page index")
        return callConstructor(PdfRenderer.Page::class.java, from(PdfRenderer::class.java, real), from(Int::class.java, index))
    }

    @Implementation
    protected fun close() = document.close()

    @Implementation
    protected fun finalize() {}
}

/** A page's size in points, and its rendering into a bitmap, drawn over what the bitmap holds. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    protected fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    /** Without a clip or transform the page is scaled to the whole bitmap, as PdfRenderer does. */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val w = destination.width
        val h = destination.height
        val box = document.getPage(index).mediaBox
        // The stub ignores the clip, the transform and the render mode, and scales by the bitmap
        // width alone, so a bitmap whose aspect differs from the page is not filled as PdfRenderer
        // fills it. The real render also rejects bitmaps that are not ARGB_8888.
        val image = PDFRenderer(document).renderImage(index, w / box.width, ImageType.ARGB)
        val pixels = IntArray(w * h)
        destination.getPixels(pixels, 0, w, 0, 0, w, h)
        for (y in 0 until minOf(h, image.height)) for (x in 0 until minOf(w, image.width)) {
            pixels[y * w + x] = over(image.getRGB(x, y), pixels[y * w + x])
        }
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    /**
     * Empty in this stub, unlike PdfRenderer, whose close marks the page closed and lets the
     * renderer open another.
     */
    @Implementation
    protected fun close() {}

    @Implementation
    protected fun finalize() {}

    /** Source-over blending of two ARGB colours. */
    private fun over(src: Int, dst: Int): Int {
        val a = src ushr 24
        if (a == 255) return src
        if (a == 0) return dst
        fun ch(shift: Int) = (((src shr shift) and 0xFF) * a + ((dst shr shift) and 0xFF) * (255 - a)) / 255
        val outA = a + (dst ushr 24) * (255 - a) / 255
        return (outA shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }
}

/** Each page is drawn on a bitmap canvas; writeTo puts the bitmaps, one a page, into a PDF. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: PdfDocument.Page? = null
    private var closed = false

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        pages += pageInfo to bitmap
        return callConstructor(
            PdfDocument.Page::class.java, from(Canvas::class.java, Canvas(bitmap)), from(PdfDocument.PageInfo::class.java, pageInfo)
        ).also { current = it }
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        check(page === current) { "invalid page" }
        current = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        PDDocument().use { doc ->
            for ((info, bitmap) in pages) {
                val w = info.pageWidth.toFloat()
                val h = info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(w, h)).also { doc.addPage(it) }
                val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
                PDPageContentStream(doc, page).use { it.drawImage(LosslessFactory.createFromImage(doc, image), 0f, 0f, w, h) }
            }
            doc.save(out)
        }
    }

    @Implementation
    protected fun close() {
        // The real close throws IllegalStateException while a page is unfinished; this stub never
        // checks.
        closed = true
    }

    @Implementation
    protected fun finalize() {}
}
