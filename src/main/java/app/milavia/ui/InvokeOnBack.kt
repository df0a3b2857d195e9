/*
 * Wraps onBack as a suspend coroutine block that only calls it.
 */
package app.milavia.ui

import kotlinx.coroutines.CoroutineScope

internal fun invokeOnBack(
    onBack: () -> Unit
): suspend CoroutineScope.() -> Unit = {
    onBack()
}
