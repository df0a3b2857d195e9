package app.milavia.ui

import android.content.Context
import android.widget.Toast

/** Success toast after the backup file reaches the user-chosen URI. */
internal fun showExportSuccessToast(context: Context) {
    // Shown only after the copy to the URI returns without throwing.
    Toast.makeText(context, "Backup exported successfully", Toast.LENGTH_SHORT).show()
}
