package app.milavia.data

import android.util.Log
import java.time.OffsetDateTime

object LicenseManager {

    enum class Tier { FREE, EXPIRED, ACTIVE }

    /** Parse stored periodEnd into an epoch-millis threshold. */
    private fun periodEndMillis(): Long? {
        val raw = Preferences.subscriptionPeriodEnd ?: return null
        return try {
            // Expects ISO-8601 with an offset. An unparseable value reads as no plan here, yet
            // hasEverPaid still returns true, so the tier becomes EXPIRED.
            OffsetDateTime.parse(raw).toInstant().toEpochMilli()
        } catch (e: Exception) {
            Log.e("LicenseManager", "Failed to parse periodEnd: '$raw'", e)
            null
        }
    }

    /** Whether the user has an active subscription. */
    fun hasActivePlan(): Boolean {
        val end = periodEndMillis() ?: return false
        return System.currentTimeMillis() < end
    }

    /** Whether the user has ever had a subscription (distinguishes Free vs Expired). */
    fun hasEverPaid(): Boolean {
        // Checks only that a value is stored, not that it parses.
        return Preferences.subscriptionPeriodEnd != null
    }

    /**
     * Whether the user can access a given feature. True when the subscription
     * is active OR when `feature.releasedAt` is not after the end of the
     * user's period. Features released after the period ends stay locked.
     */
    fun hasAccessTo(feature: Feature): Boolean {
        val end = periodEndMillis() ?: return false
        val now = System.currentTimeMillis()
        // For example, if the period ended after releasedAt, access stays after expiry. Without a
        // parseable end date, access is never granted.
        return now < end || feature.releasedAt <= end
    }

    /** Whether the user can enable cloud sync. Mirrors hasActivePlan(). */
    fun hasCloudSync(): Boolean = hasActivePlan()

    fun currentTier(): Tier = when {
        // Order matters: an active plan also counts as having paid.
        hasActivePlan() -> Tier.ACTIVE
        hasEverPaid() -> Tier.EXPIRED
        else -> Tier.FREE
    }
}
