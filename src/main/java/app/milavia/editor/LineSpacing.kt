/*
 * Maps a level index to one of five fixed line spacings; out-of-range levels clamp to the nearest
 * end.
 */
package app.milavia.editor

/** Shared line-spacing levels. */
object LineSpacing {
    val levels = floatArrayOf(32f, 40f, 48f, 56f, 64f)
    const val DEFAULT_LEVEL = 2  // 48

    fun getSpacing(level: Int): Float = levels[level.coerceIn(0, levels.lastIndex)]
}
