package app.milavia.data

/**
 * Features gated by a subscription. A user whose plan period ends on or after
 * a feature's `releasedAt` keeps access to that feature after expiry.
 */
object Features {
    /**
     * Both features share one release timestamp, so any plan ending on or after it keeps both
     * after expiry.
     */
    val LOCAL_SERVER = Feature(
        id = "local_server",
        releasedAt = 1743120000000L,
    )

    val CLOUD_SYNC = Feature(
        id = "cloud_sync",
        releasedAt = 1743120000000L,
    )
}
