package app.milavia.ui

/** Built-in default key function: returns null for every item. */
private object DefaultItemKey : Function1<Any, Any?> {
    /**
     * A null key makes lazy layouts fall back to position-based keys.
     */
    override fun invoke(value: Any) = null
}
