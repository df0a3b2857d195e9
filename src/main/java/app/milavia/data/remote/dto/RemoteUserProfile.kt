package app.milavia.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Row of user_profiles. subscriptionPeriodEnd is an ISO-8601 date-time with offset; maxNotes,
 * when set, raises the tier's note limit.
 */
@Serializable
data class RemoteUserProfile(
    val id: String,
    @SerialName("subscription_period_end") val subscriptionPeriodEnd: String? = null,
    @SerialName("subscription_status") val subscriptionStatus: String? = null,
    @SerialName("max_notes") val maxNotes: Int? = null,
)
