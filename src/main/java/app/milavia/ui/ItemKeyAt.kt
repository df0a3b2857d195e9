/*
 * Adapts a per-item key function into a key lookup by list index.
 */
package app.milavia.ui

private class ItemKeyAt(private val key: Function1<Any, Any>, private val items: List<Any>) :
    Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
