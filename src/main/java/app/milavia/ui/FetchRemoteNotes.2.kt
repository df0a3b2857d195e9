package app.milavia.ui

import app.milavia.data.remote.SupabaseManager
import app.milavia.data.remote.dto.RemoteNote
import io.github.jan.supabase.postgrest.from

/**
 * Fetches remote notes matching [noteId] from Supabase.
 */
internal suspend fun fetchRemoteNotes(noteId: String): List<RemoteNote> =
    SupabaseManager.client.from("notes").select {
        // Filters by id but still returns a list, which is empty when nothing matches.
        filter { eq("id", noteId) }
    }.decodeList<RemoteNote>()
