package app.milavia.ui

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState

import app.milavia.export.BackupExporter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the entire DB to a temp zip, then copies bytes to [uri]. Progress is forwarded from
 * [BackupExporter.exportAllNotes]'s callback into [exportProgress].
 *
 * **Thread / dispatcher split:** Temp-file creation and the copy to [uri] run on
 * [Dispatchers.IO]; toasts run on [Dispatchers.Main]. [isExporting] and [exportProgress] are
 * always cleared in `finally`.
 */
internal suspend fun exportBackup(
    context: Context,
    exportProgress: MutableState<BackupExporter.ExportProgress?>,
    uri: Uri,
    isExporting: MutableState<Boolean>,
) {
    try {
        val tempFile = withContext(Dispatchers.IO) { createTempBackupFile(context) }
        // Runs on the caller's dispatcher, so progress callbacks update the MutableState from
        // there.
        val result = BackupExporter.exportAllNotes(
            context,
            tempFile,
            { progress ->
                exportProgress.value = progress
            },
        )

        // On false, nothing is copied to the URI and the temp file is not deleted here.
        if (!result) {
            withContext(Dispatchers.Main) {
                showNoExportsToast(context)
            }
        } else {
            // The Boolean result is not checked. The success toast follows whenever this call
            // returns without throwing.
            withContext(Dispatchers.IO) { writeBackupToUri(context, uri, tempFile) }

            withContext(Dispatchers.Main) {
                showExportSuccessToast(context)
            }
        }
    } catch (e: Exception) {
        Log.e("BackupExport", "Export failed", e)
        withContext(Dispatchers.Main) {
            showExportFailedToast(context, e)
        }
    } finally {
        // Clears both states after success, no-notes, any caught exception, or cancellation.
        isExporting.value = false
        exportProgress.value = null
    }
}
