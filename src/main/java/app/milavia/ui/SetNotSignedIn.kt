/*
 * Ends loading with a fixed error for when there is no current user.
 */
package app.milavia.ui

import androidx.compose.runtime.MutableState

internal fun setNotSignedIn(
    loadError: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    loadError.value = "Not signed in"
    isLoading.value = false
}
