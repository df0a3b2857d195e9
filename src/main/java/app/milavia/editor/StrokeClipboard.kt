/*
 * Keeps one shared stroke list, replaced whole by each store; hasContent is observable Compose
 * state, false after storing an empty list, though get then returns that empty list.
 */
package app.milavia.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Global clipboard for selected strokes.
 */
object StrokeClipboard {
    private var strokes: List<InMemoryStroke>? = null
    var hasContent by mutableStateOf(false)
        private set

    fun store(copied: List<InMemoryStroke>) {
        strokes = copied
        hasContent = copied.isNotEmpty()
    }

    fun get(): List<InMemoryStroke>? = strokes
}
