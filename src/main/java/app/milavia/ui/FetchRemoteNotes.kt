/*
 * Reads the Supabase "notes" rows whose id matches and decodes them as RemoteNote.
 */
package app.milavia.ui

import app.milavia.data.remote.SupabaseManager
import app.milavia.data.remote.dto.RemoteNote

import io.github.jan.supabase.postgrest.postgrest

/** Remote note rows matching the given note id. */
internal suspend fun fetchRemoteNotes(noteId: String): List<RemoteNote> =
    SupabaseManager.client.postgrest.from("notes")
        .select {
            // An unknown id yields an empty list rather than an error.
            filter { eq("id", noteId) }
        }
        .decodeList<RemoteNote>()
