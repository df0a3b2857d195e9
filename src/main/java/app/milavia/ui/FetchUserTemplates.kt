package app.milavia.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import app.milavia.data.remote.SupabaseManager
import app.milavia.data.remote.dto.RemoteTemplate
import app.milavia.editor.TemplateManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the user's remote templates from Supabase, updates the UI state,
 * and downloads any templates not yet cached locally. The template files sent over the LAN page
 * lie in the same folder, named by their id: those that no remote template names are listed too,
 * under that id as the LAN list names them, signed in or not.
 */
internal suspend fun fetchUserTemplates(
    templateManager: TemplateManager,
    userTemplates: MutableState<List<TemplateInfo>>,
) {
    val lanTemplates = templateManager.getTemplatesDir().listFiles().orEmpty()
        .filter { it.extension == "pdf" }
        .map { TemplateInfo(it.nameWithoutExtension, File(it.parentFile, "${it.nameWithoutExtension}.name").takeIf { n -> n.exists() }?.readText() ?: it.nameWithoutExtension) }
    withContext(Dispatchers.Main) { userTemplates.value = lanTemplates }
    try {
        // Without a signed-in user, return early and leave the LAN templates listed alone.
        val userId = SupabaseManager.client.auth.currentUserOrNull()?.id ?: return
        val remoteTemplates = SupabaseManager.client.from("templates").select {
            filter { eq("user_id", userId) }
        }.decodeList<RemoteTemplate>().map { TemplateInfo(it.id, it.name) }

        // Publish the list on the main thread before downloading, so every template shows even
        // while its file is missing.
        withContext(Dispatchers.Main) {
            userTemplates.value = remoteTemplates + lanTemplates.filter { lan -> remoteTemplates.none { it.id == lan.id } }
        }

        // Download any remote templates not yet cached locally
        for (tmpl in remoteTemplates) {
            if (templateManager.hasTemplate(tmpl.id)) continue
            // A failed download skips only that template; the loop continues with the rest.
            try {
                val bytes = SupabaseManager.client.storage["templates"]
                    .downloadAuthenticated("$userId/${tmpl.id}.pdf")
                File(templateManager.getTemplatesDir(), "${tmpl.id}.pdf").writeBytes(bytes)
            } catch (e: Exception) {
                Log.w("EditorScreen", "Failed to download template ${tmpl.id}", e)
            }
        }
    } catch (e: Exception) {
        Log.w("EditorScreen", "Failed to fetch templates", e)
    }
}
