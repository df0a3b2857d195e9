package app.milavia.data

/**
 * Feature handle pairing an id with its release timestamp. Paywalls check
 * access against a specific feature rather than a bare date.
 */
data class Feature internal constructor(
    val id: String,
    val releasedAt: Long,
)
