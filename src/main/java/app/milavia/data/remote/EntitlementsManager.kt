package app.milavia.data.remote

import app.milavia.data.LicenseManager
import app.milavia.data.Preferences
import app.milavia.data.remote.dto.RemoteUserProfile
import app.milavia.data.remote.dto.TierConfig

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest

object EntitlementsManager {

    /**
     * Fetches the user's profile and tier_config data from Supabase and
     * updates Preferences cache.
     */
    suspend fun refresh() {
        try {
            // With no signed-in user this returns before any write, so the cached tier and limit
            // keep their previous values.
            val user = SupabaseManager.client.auth.currentUserOrNull() ?: return
            val userId = user.id ?: return

            // Fetch user profile
            val profile = SupabaseManager.client.postgrest
                .from("user_profiles")
                .select {
                    filter { eq("id", userId) }
                }.decodeList<RemoteUserProfile>().firstOrNull()

            // Store subscription fields
            Preferences.subscriptionPeriodEnd = profile?.subscriptionPeriodEnd
            Preferences.subscriptionStatus = profile?.subscriptionStatus

            // Fetch tier config for max_notes
            val tierName = if (LicenseManager.hasActivePlan()) "plus" else "free"
            val tierConfig = SupabaseManager.client.postgrest
                .from("tier_config")
                .select {
                    filter { eq("tier", tierName) }
                }.decodeList<TierConfig>().firstOrNull()

            val maxNotes = tierConfig?.maxNotes ?: 5
            // A profile limit only raises the tier limit. Tier 5 and profile 20 give 20; tier 10
            // and no profile give 10.
            val maxNotesOverride = profile?.maxNotes ?: 0

            Preferences.cachedTier = tierName
            Preferences.cachedMaxNotes = maxOf(maxNotes, maxNotesOverride)
        } catch (e: Exception) {
            // Leave the cached tier and note limit unchanged
        }
    }

    /**
     * Check if user can create new notes.
     */
    fun canCreateNote(totalNoteCount: Int): Boolean {
        // Strict comparison: with a limit of 5, creation is refused once 5 notes exist.
        return totalNoteCount < Preferences.cachedMaxNotes
    }
}
