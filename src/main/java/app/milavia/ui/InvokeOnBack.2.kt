package app.milavia.ui

/**
 * onBack runs directly on the caller's context, with no suspension.
 */
internal suspend fun invokeOnBack(onBack: () -> Unit) {
    onBack()
}
