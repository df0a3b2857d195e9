/*
 * Ends loading with the exception's message as the error, or a generic text if that message is
 * null.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState

internal fun showLoadError(
    e: Exception,
    loadError: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    loadError.value = e.message ?: "Load failed"
    isLoading.value = false
}
