package app.milavia.server

import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe PIN rate limiter. Tracks per-IP failure counts and enforces
 * a lockout of [LOCKOUT_MS] after [MAX_ATTEMPTS] failures.
 */
class PinRateLimiter {
    private val attempts = ConcurrentHashMap<String, AttemptInfo>()

    /** Returns true if [ip] is currently locked out. */
    fun isLocked(ip: String): Boolean {
        val info = attempts[ip] ?: return false
        // Each entry is locked on its own, so different IPs never block one another.
        synchronized(info) {
            if (info.lockedUntil <= System.currentTimeMillis()) {
                // Only an expired lockout is removed. An entry still at lockedUntil 0 keeps its
                // failure count.
                if (info.lockedUntil > 0) attempts.remove(ip)
                return false
            }
            return true
        }
    }

    /** Returns the number of seconds remaining in the lockout window, or 0 if not locked. */
    fun lockoutRemainingSeconds(ip: String): Int {
        val info = attempts[ip] ?: return 0
        synchronized(info) {
            // Integer division truncates, so 1999 ms left gives 1. An expired lockout goes
            // negative and becomes 0.
            val remaining = (info.lockedUntil - System.currentTimeMillis()) / 1000
            return remaining.coerceAtLeast(0).toInt()
        }
    }

    /** Returns how many PIN attempts remain before lockout (0 once the limit is reached). */
    fun remainingAttempts(ip: String): Int {
        val info = attempts[ip] ?: return MAX_ATTEMPTS
        synchronized(info) { return (MAX_ATTEMPTS - info.count).coerceAtLeast(0) }
    }

    /** Call when a PIN attempt fails. */
    fun recordFailure(ip: String) {
        val info = attempts.getOrPut(ip) { AttemptInfo() }
        synchronized(info) {
            // Every failure from the fifth on restarts the five-minute window from now.
            info.count++
            if (info.count >= MAX_ATTEMPTS) {
                info.lockedUntil = System.currentTimeMillis() + LOCKOUT_MS
            }
        }
    }

    /** Call when a PIN attempt succeeds. Resets the counter for [ip]. */
    fun recordSuccess(ip: String) {
        attempts.remove(ip)
    }

    private class AttemptInfo(
        var count: Int = 0,
        var lockedUntil: Long = 0,
    )

    companion object {
        const val MAX_ATTEMPTS = 5
        const val LOCKOUT_MS = 5 * 60 * 1000L  // 5 minutes
    }
}
