package app.milavia.ui

import android.content.Context
import android.widget.Toast

/**
 * User-facing message when `BackupExporter` reports that nothing was exported without
 * throwing — distinct from [showExportFailedToast].
 */
internal fun showNoExportsToast(context: Context) {
    // Shares the "Export failed:" prefix and LENGTH_LONG with the thrown-exception toast.
    Toast.makeText(
        context,
        "Export failed: No notes to export",
        Toast.LENGTH_LONG,
    ).show()
}
