package app.milavia.ui

import android.content.Context

import java.io.File

/** Scratch zip path under the app cache; deleted after copying bytes to the user destination. */
internal fun createTempBackupFile(context: Context): File {
    // createTempFile puts a unique name between prefix and suffix and creates the empty file.
    return File.createTempFile("milavia-backup-", ".zip", context.cacheDir)
}
