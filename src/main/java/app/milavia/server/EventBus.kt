/*
 * Relays Room invalidations of the notes and strokes tables as comma-joined table names on a
 * shared flow, for as long as the observer stays attached between start and stop.
 */
package app.milavia.server

import androidx.room.InvalidationTracker

import app.milavia.data.db.AppDatabase

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EventBus(private val database: AppDatabase) {

    /**
     * With no collectors, tryEmit drops the name; with collectors, up to 16 names can wait in the
     * buffer before further emits fail.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val events: SharedFlow<String> = _events.asSharedFlow()

    private val observer = object : InvalidationTracker.Observer(arrayOf("notes", "strokes")) {
        override fun onInvalidated(tables: Set<String>) {
            _events.tryEmit(tables.joinToString(","))
        }
    }

    fun start() {
        @Suppress("DEPRECATION")
        database.invalidationTracker.addObserver(observer)
    }

    fun stop() {
        @Suppress("DEPRECATION")
        database.invalidationTracker.removeObserver(observer)
    }
}
