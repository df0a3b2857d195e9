package app.milavia.data.remote

import app.milavia.data.AppConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.ConnectionPool

/**
 * The one Supabase client (auth, tables, storage, realtime), created on first use. Its HTTP
 * connections share [connectionPool], whose state SyncLogger reports.
 */
object SupabaseManager {
    private const val SUPABASE_KEY = "YOUR_SUPABASE_ANON_KEY"

    val connectionPool = ConnectionPool()

    val client: SupabaseClient by lazy {
        createSupabaseClient(AppConfig.backendUrl, SUPABASE_KEY) {
            httpEngine = OkHttp.create { config { connectionPool(connectionPool) } }
            install(Auth)
            install(Postgrest)
            install(Storage)
            install(Realtime)
        }
    }
}
