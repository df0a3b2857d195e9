package app.milavia.server

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import qrcode.QRCode

object QrCodeGenerator {
    /**
     * Generate a QR code as a Bitmap from a URL string.
     * [size] is passed to the renderer's square size setting.
     * Renders PNG bytes with the QRCode library and decodes them to an Android Bitmap.
     */
    fun generate(url: String, size: Int = 10): Bitmap {
        val pngBytes = QRCode.Companion.ofSquares()
            .withSize(size)
            .build(url)
            .renderToBytes(format = "PNG")
        // The PNG bytes are decoded once into an Android Bitmap. With the default size of 10, each
        // square is drawn 10 pixels wide.
        return BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.size)
    }
}
