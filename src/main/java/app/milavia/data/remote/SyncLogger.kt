/*
 * Turns each sync event (operation start, finish and failure, warnings, per-note mutex lock and
 * unlock, network transfers, auth state, connection pool counts and suspected hangs) into one text
 * line. That line goes to Logcat and, mostly, into a Sentry breadcrumb, and crossing a threshold
 * or hitting an error also captures a Sentry message or exception. Note and user ids are cut to
 * their first 8 characters and paths to their last 40 before they reach a log line or breadcrumb.
 * The two wrappers at the end drive the other methods: loggedOperation brackets a block with start
 * and then complete or error, and loggedMutexOperation logs the lock request, runs the block under
 * the mutex and logs the unlock before releasing it. Tags and extras set through configureScope
 * stay on the Sentry scope after the call, so later events carry them until they are overwritten.
 */
package app.milavia.data.remote

import android.util.Log
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import kotlinx.coroutines.sync.Mutex

/**
 * SyncLogger provides structured logging for sync operations.
 * All sync operations should use this logger to ensure Sentry breadcrumbs
 * capture the full sync lifecycle for debugging production issues.
 */
object SyncLogger {
    private const val TAG = "SyncLogger"

    // ========================================================================
    // SYNC OPERATION LOGGING
    // ========================================================================

    /**
     * Log the start of a sync operation.
     * Creates a Sentry breadcrumb for trace visibility.
     */
    fun logOperationStart(
        operation: String,
        noteId: String? = null,
        metadata: Map<String, Any> = emptyMap()
    ) {
        // Metadata is joined as space-separated key=value pairs. For example, operation "upload",
        // noteId "abcdef123456" and metadata {size=3} give "[START] upload noteId=abcdef12
        // size=3". An id shorter than 8 characters is kept whole.
        val message = buildString {
            append("[START] $operation")
            if (noteId != null) append(" noteId=${noteId.take(8)}")
            if (metadata.isNotEmpty()) {
                append(" ")
                append(metadata.entries.joinToString(" ") { "${it.key}=${it.value}" })
            }
        }

        Log.d(TAG, message)

        // Metadata is written after the fixed keys, so a metadata key named "operation" or
        // "noteId" replaces the value set just above it. Every value is stored through toString.
        Sentry.addBreadcrumb(Breadcrumb.info(message).apply {
            category = "sync.operation"
            setData("operation", operation)
            noteId?.let { setData("noteId", it.take(8)) }
            metadata.forEach { (k, v) -> setData(k, v.toString()) }
        })
    }

    /**
     * Log successful completion of a sync operation.
     */
    fun logOperationComplete(
        operation: String,
        noteId: String? = null,
        durationMs: Long,
        metadata: Map<String, Any> = emptyMap()
    ) {
        val message = buildString {
            append("[COMPLETE] $operation")
            if (noteId != null) append(" noteId=${noteId.take(8)}")
            // Duration is always written, even when it is 0, so that complete lines can be
            // compared by timing.
            append(" duration=${durationMs}ms")
            if (metadata.isNotEmpty()) {
                append(" ")
                append(metadata.entries.joinToString(" ") { "${it.key}=${it.value}" })
            }
        }

        Log.d(TAG, message)

        Sentry.addBreadcrumb(Breadcrumb.info(message).apply {
            category = "sync.operation"
            setData("operation", operation)
            noteId?.let { setData("noteId", it.take(8)) }
            setData("duration_ms", durationMs.toString())
            metadata.forEach { (k, v) -> setData(k, v.toString()) }
        })

        // Track slow operations (> 10s) as warnings
        if (durationMs > 10_000) {
            // The check is strictly greater, so exactly 10000 ms stays a breadcrumb only, while
            // 10001 ms also sends a separate WARNING event.
            Sentry.captureMessage(
                "Slow sync operation: $operation took ${durationMs}ms",
                SentryLevel.WARNING
            )
        }
    }

    /**
     * Log a sync operation failure.
     * Captures the error to Sentry for alerting.
     */
    fun logOperationError(
        operation: String,
        noteId: String? = null,
        error: Throwable,
        metadata: Map<String, Any> = emptyMap()
    ) {
        val message = buildString {
            append("[ERROR] $operation")
            if (noteId != null) append(" noteId=${noteId.take(8)}")
            // A null exception message prints as "null", and so does the name of a class with no
            // simple name.
            append(" error=${error::class.simpleName}: ${error.message}")
            if (metadata.isNotEmpty()) {
                append(" ")
                append(metadata.entries.joinToString(" ") { "${it.key}=${it.value}" })
            }
        }

        // The throwable is passed to Logcat, so the full stack trace is printed there along with
        // the line.
        Log.e(TAG, message, error)

        // The tags are set before captureException so the captured event carries them. Every call
        // sends an event, with no threshold.
        Sentry.configureScope { scope ->
            scope.setTag("sync.operation", operation)
            noteId?.let { scope.setTag("noteId", it.take(8)) }
            metadata.forEach { (k, v) -> scope.setExtra(k, v.toString()) }
        }
        Sentry.captureException(error)
    }

    /**
     * Log a failure the operation survives (e.g. strokes failed after metadata synced).
     * Recorded as a warning breadcrumb, not captured as an error.
     */
    fun logWarning(operation: String, message: String, throwable: Throwable? = null) {
        // For example, ("sync", "strokes failed", IOException("x")) gives "[WARNING] sync strokes
        // failed error=IOException: x". With a null throwable nothing is appended.
        val text = "[WARNING] $operation $message" + (throwable?.let { " error=${it::class.simpleName}: ${it.message}" } ?: "")
        Log.w(TAG, text, throwable)

        // This uses the plain constructor with an explicit WARNING level instead of
        // Breadcrumb.info. Only the operation is attached as data, not the throwable.
        Sentry.addBreadcrumb(Breadcrumb(text).apply {
            category = "sync.operation"
            level = SentryLevel.WARNING
            setData("operation", operation)
        })
    }

    // ========================================================================
    // MUTEX/LOCK LOGGING
    // ========================================================================

    /**
     * Log mutex lock acquisition.
     */
    fun logMutexLock(noteId: String, operation: String) {
        // In loggedMutexOperation this is called before mutex.lock(), so the entry marks the
        // request for the lock, not its acquisition.
        val message = "[MUTEX_LOCK] noteId=${noteId.take(8)} operation=$operation"
        Log.d(TAG, message)

        Sentry.addBreadcrumb(Breadcrumb.info(message).apply {
            category = "sync.mutex"
            setData("noteId", noteId.take(8))
            setData("operation", operation)
            setData("action", "lock")
        })
    }

    /**
     * Log mutex lock release.
     */
    fun logMutexUnlock(noteId: String, operation: String, heldMs: Long) {
        val message = "[MUTEX_UNLOCK] noteId=${noteId.take(8)} operation=$operation heldMs=$heldMs"
        Log.d(TAG, message)

        Sentry.addBreadcrumb(Breadcrumb.info(message).apply {
            category = "sync.mutex"
            setData("noteId", noteId.take(8))
            setData("operation", operation)
            setData("action", "unlock")
            setData("held_ms", heldMs.toString())
        })

        // Track long-held locks (> 30s) as potential deadlock indicators
        if (heldMs > 30_000) {
            // Above 30000 ms of heldMs, a WARNING event is sent in addition to the breadcrumb.
            Sentry.captureMessage(
                "Long-held mutex: noteId=${noteId.take(8)} operation=$operation held for ${heldMs}ms",
                SentryLevel.WARNING
            )
        }
    }

    // ========================================================================
    // NETWORK OPERATION LOGGING
    // ========================================================================

    /**
     * Log network operation (upload/download).
     */
    fun logNetworkOperation(
        operation: String,
        path: String,
        sizeBytes: Int,
        durationMs: Long,
        success: Boolean,
        error: Throwable? = null
    ) {
        val message = buildString {
            append("[NETWORK] operation=$operation")
            // A path of 40 characters or fewer is kept whole, and a longer one keeps only its
            // tail.
            append(" path=${path.takeLast(40)}") // Last 40 chars of path
            append(" bytes=$sizeBytes")
            append(" duration=${durationMs}ms")
            append(" success=$success")
            if (error != null) append(" error=${error::class.simpleName}")
        }

        // A failure with a null error is still logged at error level, but without a stack trace.
        if (success) {
            Log.d(TAG, message)
        } else {
            Log.e(TAG, message, error)
        }

        Sentry.addBreadcrumb(Breadcrumb.info(message).apply {
            category = "sync.network"
            setData("operation", operation)
            setData("path", path.takeLast(40))
            setData("bytes", sizeBytes.toString())
            setData("duration_ms", durationMs.toString())
            setData("success", success.toString())
            error?.let { setData("error", it::class.simpleName ?: "Unknown") }
        })

        // An event is captured only when a failure comes with a throwable. Unlike the breadcrumb,
        // the scope extra holds the full, untruncated path.
        if (!success && error != null) {
            Sentry.configureScope { scope ->
                scope.setTag("network.operation", operation)
                scope.setExtra("path", path)
                scope.setExtra("bytes", sizeBytes.toString())
                scope.setExtra("duration_ms", durationMs.toString())
            }
            Sentry.captureException(error)
        }
    }

    // ========================================================================
    // AUTH STATE LOGGING
    // ========================================================================

    /**
     * Log auth state at sync time for debugging auth issues.
     */
    fun logAuthState(userId: String?, isExpired: Boolean = false) {
        val message = buildString {
            // A missing userId is written as the literal text "null" in both the log line and the
            // breadcrumb data.
            append("[AUTH] userId=${userId?.take(8) ?: "null"}")
            if (isExpired) append(" EXPIRED")
        }

        Log.d(TAG, message)

        Sentry.addBreadcrumb(Breadcrumb.info(message).apply {
            category = "sync.auth"
            setData("userId", userId?.take(8) ?: "null")
            setData("expired", isExpired.toString())
        })

        // Alert on missing or expired auth
        if (userId == null || isExpired) {
            // This fires when the userId is null or marked expired. A valid id with isExpired
            // false sends only the breadcrumb.
            Sentry.captureMessage(
                "Sync attempted with invalid auth state",
                SentryLevel.WARNING
            )
        }
    }

    // ========================================================================
    // CONNECTION POOL LOGGING
    // ========================================================================

    /**
     * Log connection pool state for debugging connection exhaustion.
     */
    fun logConnectionPoolState(activeConnections: Int, idleConnections: Int) {
        val message = "[CONNECTION_POOL] active=$activeConnections idle=$idleConnections"
        Log.d(TAG, message)

        Sentry.addBreadcrumb(Breadcrumb.info(message).apply {
            category = "sync.connection_pool"
            setData("active", activeConnections.toString())
            setData("idle", idleConnections.toString())
        })

        // Alert on high connection count (potential leak)
        if (activeConnections > 50) {
            // Only counts above 50 send the warning, so 50 active connections stay a breadcrumb.
            Sentry.captureMessage(
                "High connection pool usage: $activeConnections active connections",
                SentryLevel.WARNING
            )
        }
    }

    // ========================================================================
    // HANG DETECTION
    // ========================================================================

    /**
     * Log when a potential hang is detected.
     */
    fun logPotentialHang(operation: String, noteId: String?, durationMs: Long) {
        val message = "[HANG_DETECTED] operation=$operation noteId=${noteId?.take(8) ?: "null"} duration=${durationMs}ms"
        // Unlike the other methods, this adds no breadcrumb. It always logs at error level and
        // sends an ERROR-level event.
        Log.e(TAG, message)

        Sentry.configureScope { scope ->
            scope.setTag("sync.operation", operation)
            noteId?.let { scope.setTag("noteId", it.take(8)) }
            scope.setExtra("duration_ms", durationMs.toString())
        }
        Sentry.captureMessage(message, SentryLevel.ERROR)
    }

    // ========================================================================
    // CONVENIENCE WRAPPERS
    // ========================================================================

    /**
     * Wrap a suspend operation with logging.
     */
    suspend inline fun <T> loggedOperation(
        operation: String,
        noteId: String? = null,
        metadata: Map<String, Any> = emptyMap(),
        block: suspend () -> T
    ): T {
        // Start is logged before the clock is read, so the time spent logging is left out of the
        // measured duration.
        logOperationStart(operation, noteId, metadata)
        val startTime = System.currentTimeMillis()
        return try {
            // Complete is logged only when the block returns normally, and the block's value is
            // passed through unchanged.
            block().also {
                logOperationComplete(operation, noteId, System.currentTimeMillis() - startTime, metadata)
            }
        } catch (e: Exception) {
            // Only Exception is caught, so Errors skip the error log. The duration goes in as an
            // extra metadata entry on a new map and replaces any "duration_ms" the caller passed.
            // Rethrowing leaves the handling to the caller.
            logOperationError(operation, noteId, e, metadata + ("duration_ms" to System.currentTimeMillis() - startTime))
            throw e
        }
    }

    /**
     * Wrap a mutex-protected operation with logging.
     */
    suspend fun <T> loggedMutexOperation(
        noteId: String,
        operation: String,
        mutex: Mutex,
        block: suspend () -> T
    ): T {
        logMutexLock(noteId, operation)
        // The clock starts before mutex.lock(), so heldMs counts both waiting for the lock and
        // running the block. For example, 5 s of waiting plus 26 s of work gives 31000, which
        // triggers the long-held warning.
        val startTime = System.currentTimeMillis()
        // The lock is taken outside the try, so if lock() is cancelled while waiting, the finally
        // block never unlocks a mutex this call does not hold.
        mutex.lock()
        return try {
            block()
        } finally {
            // The mutex is released even if logging the unlock fails
            try {
                logMutexUnlock(noteId, operation, System.currentTimeMillis() - startTime)
            } finally {
                // The nested finally releases the mutex even when logging the unlock throws, so
                // other waiters on the same mutex are not left blocked.
                mutex.unlock()
            }
        }
    }
}
