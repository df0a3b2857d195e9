package com.vallezo.android.sdk.rx

import android.os.SystemClock
import com.vallezo.android.sdk.extension.concatMapIf
import com.vallezo.android.sdk.extension.flatMapIf
import com.vallezo.android.sdk.extension.subscribeWithDefault
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class RxFirstDebounceWithReset<T : Any> : Disposable {

    companion object {
        private const val minDelay = 1L // Minimum delay in ms
    }

    /** Main subscription reference */
    private var subscription: Disposable? = null

    /** Source event stream */
    private val subject: PublishSubject<T> = PublishSubject.create()

    /** Event tracker to manage latest event and properties */
    private val tracker = EventTracker()

    /**
     * Event tracker holds the latest event, its marked state, and its timestamp.
     * Provides helper methods to simplify state transitions and delay calculations.
     */
    private inner class EventTracker {
        val latestEvent = AtomicReference<T?>()
        val markedEvent = AtomicReference<T?>()
        var lastTimestamp = AtomicLong()

        fun recordEvent(event: T) {
            latestEvent.set(event)
            lastTimestamp.set(SystemClock.elapsedRealtime())
        }

        fun markEvent(event: T) {
            markedEvent.set(event)
        }

        // Compares by identity, so an equal but distinct instance does not count as the latest.
        fun isLatestEvent(event: T): Boolean = event === latestEvent.get()

        fun clearIfLatest(event: T) {
            // Resets only if no newer event arrived meanwhile; the next event then takes the
            // immediate path again.
            if (latestEvent.compareAndSet(event, null)) {
                markedEvent.set(null)
                lastTimestamp.set(0)
            }
        }

        fun isNotMarked(): Boolean = markedEvent.get() == null

        fun computeRemainingDelay(delay: Long, unit: TimeUnit): Pair<Long, TimeUnit> {
            val elapsed = SystemClock.elapsedRealtime() - lastTimestamp.get()
            // Example: delay 300 ms and 120 ms elapsed gives 180 ms; 500 ms elapsed gives -200,
            // raised to 1 ms.
            val remaining = (unit.toMillis(delay) - elapsed.coerceAtLeast(0L)).coerceAtLeast(minDelay)
            return remaining to TimeUnit.MILLISECONDS
        }
    }

    /** Builds the debounced event pipeline; only the latest event is processed */
    private fun debounceWithReset(delay: Long, unit: TimeUnit, processor: (T) -> Observable<*>): Observable<RxFirstDebounceWithReset<T>> {
        return subject
            .concatMapIf(tracker::isLatestEvent) { event ->
                when {
                    // With nothing pending, the processor runs at once and its results are held
                    // back; otherwise the event waits out the remaining delay.
                    tracker.isNotMarked() -> processDelayed(event, delay, unit, processor)
                    else -> processWithDelay(event, delay, unit, processor)
                }
                    .map { this }
                    .onErrorReturn { this }
            }
            .map { this }
    }

    /** Processes an event while another one is pending, waiting out the remaining delay */
    private fun processWithDelay(event: T, delay: Long, unit: TimeUnit, processor: (T) -> Observable<*>): Observable<*> {
        // While marked, every later event takes this delayed path until the latest one clears it.
        tracker.markEvent(event)

        // Calculate remaining delay based on last registration
        val (remainingDelay, remainingUnit) = tracker.computeRemainingDelay(delay, unit)
        return Observable.just(event)
            .delay(remainingDelay, remainingUnit)
            .flatMapIf(tracker::isLatestEvent) { processor(it) }
            .doOnNext { tracker.clearIfLatest(event) }
    }

    /** Processes the first event at once and delays its results */
    private fun processDelayed(event: T, delay: Long, unit: TimeUnit, processor: (T) -> Observable<*>): Observable<*> {
        tracker.markEvent(event)
        return processor(event)
            .delay(delay, unit)
            .doOnNext { tracker.clearIfLatest(event) }
    }

    override fun dispose() {
        val disposable = subscription ?: return
        disposable.dispose()
        // A completed PublishSubject ignores later onNext calls, so events sent after dispose go
        // nowhere.
        subject.onComplete()
        subscription = null
    }

    override fun isDisposed(): Boolean {
        // Reports disposed before subscribe has been called.
        return subscription?.isDisposed ?: true
    }

    /**
     * Sends a new event to the stream, also records its arrival time.
     */
    fun sendEvent(event: T) {
        // Recorded before emitting so the latest-event check already sees this event.
        tracker.recordEvent(event)
        subject.onNext(event)
    }

    fun subscribe(timeout: Long, unit: TimeUnit, processor: (T) -> Observable<*>) {
        subscription = debounceWithReset(timeout, unit, processor).subscribeWithDefault()
    }

    fun subscribeForUI(timeout: Long, unit: TimeUnit, onNext: (T) -> Unit) {
        subscribe(timeout, unit) { event ->
            Observable.just(event)
                .observeOn(AndroidSchedulers.mainThread()).doOnNext { onNext(it) }
        }
    }
}
