package app.milavia.server.routes

import app.milavia.server.EventBus
import app.milavia.server.requirePin
import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.cacheControl
import io.ktor.server.response.respond
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import kotlinx.coroutines.flow.collectLatest

fun Routing.eventRoutes(eventBus: EventBus, serverPin: String) {
    // SSE event stream. A leading ": connected" comment is flushed immediately so
    // the client sees the stream as open before the first event arrives.
    get("/api/events") {
        if (!requirePin(serverPin)) {
            call.respond(HttpStatusCode.Unauthorized)
            return@get
        }
        call.response.cacheControl(CacheControl.NoCache(null))
        call.respondTextWriter(contentType = ContentType.Text.EventStream) {
            write(": connected\n\n")
            flush()
            // collectLatest cancels an unfinished write when a newer event arrives, so slow
            // clients drop events instead of lagging.
            eventBus.events.collectLatest { tables ->
                write("data: $tables\n\n")
                flush()
            }
        }
    }
}
