package app.milavia.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Ends the saving state and shows the offline dialog.
 */
internal fun finishSavingOffline(
    isSaving: MutableState<Boolean>,
    showOfflineDialog: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    isSaving.value = false
    showOfflineDialog.value = true
}
