package app.milavia.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Coroutine block run once saving has finished; clears the saving flag.
internal fun setIsSavingFalse(isSaving: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    isSaving.value = false
}
