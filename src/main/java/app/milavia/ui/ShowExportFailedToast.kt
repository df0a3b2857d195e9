package app.milavia.ui

import android.content.Context
import android.widget.Toast

/** Generic failure copy; [e.message] may be null if the thrown type has no message string. */
internal fun showExportFailedToast(context: Context, e: Exception) {
    // The string template renders a null message as the text "null".
    Toast.makeText(
        context,
        "Export failed: ${e.message}",
        Toast.LENGTH_LONG,
    ).show()
}
