/*
 * Ends loading with a fixed error for when the original PDF download returns null.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState

internal fun setDownloadFailed(
    loadError: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    loadError.value = "Failed to download PDF"
    isLoading.value = false
}
