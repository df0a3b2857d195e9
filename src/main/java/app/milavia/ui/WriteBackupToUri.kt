package app.milavia.ui

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileInputStream

/**
 * Copies the staged backup zip to the user-picked destination URI and deletes the temp file.
 *
 * **URI I/O:** Opens `contentResolver.openOutputStream(uri)` and copies from a `FileInputStream`.
 * If `openOutputStream` returns null, nothing is copied, but the temp staging file is still
 * deleted.
 *
 * **Return value:** The result of the final `tempFile.delete()` in both paths. It reports only
 * whether the temp file was removed, not whether anything was written to [uri].
 */
internal fun writeBackupToUri(context: Context, uri: Uri, tempFile: File): Boolean {
    // use closes both streams even if copyTo throws. A null stream skips the copy.
    context.contentResolver.openOutputStream(uri)?.use { output ->
        FileInputStream(tempFile).use { input ->
            input.copyTo(output)
        }
    }
    // Reached whenever the copy did not throw. An exception from copying leaves the temp file in
    // the cache.
    return tempFile.delete()
}
