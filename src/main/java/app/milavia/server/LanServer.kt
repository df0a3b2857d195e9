/*
 * Runs a CIO HTTP server whose routes get the PIN, plus the context, database or preview flag as
 * each needs; only the static routes take no PIN. start creates and attaches an EventBus before
 * the server, so the event routes can stream database changes from the first request. stop
 * reverses this, detaching the bus and then shutting the server down.
 */
package app.milavia.server

import android.content.Context

import app.milavia.data.db.AppDatabase
import app.milavia.server.routes.authRoutes
import app.milavia.server.routes.eventRoutes
import app.milavia.server.routes.fileRoutes
import app.milavia.server.routes.noteRoutes
import app.milavia.server.routes.quickSignRoutes
import app.milavia.server.routes.staticRoutes
import app.milavia.server.routes.statusRoute
import app.milavia.server.routes.templateRoutes

import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing

class LanServer(
    private val context: Context,
    private val database: AppDatabase,
    private val pin: String,
    private val port: Int = 8080,
    private val isPreviewMode: Boolean = false,
) {
    private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? =
        null
    private var eventBus: EventBus? = null

    /**
     * This is the constructor argument, not a port read back from the bound socket.
     */
    val actualPort: Int get() = port

    fun start() {
        val eventBus = EventBus(database)
        eventBus.start()
        this.eventBus = eventBus

        // A fresh limiter per start, handed only to the auth routes.
        val rateLimiter = PinRateLimiter()

        // start(wait = false) returns at once, so the caller's thread is not blocked for the
        // server's lifetime.
        server = embeddedServer(CIO, port = port) {
            configureServer()
            routing {
                authRoutes(pin, rateLimiter)
                statusRoute(context, pin, isPreviewMode)
                noteRoutes(context, database, pin, isPreviewMode)
                fileRoutes(context, database, pin)
                templateRoutes(context, pin, isPreviewMode)
                quickSignRoutes(context, pin, isPreviewMode)
                eventRoutes(eventBus, pin)
                staticRoutes(context)
            }
        }.also { it.start(wait = false) }
    }

    fun stop() {
        eventBus?.stop()
        eventBus = null
        // Waits up to one second for in-flight calls, then forces shutdown within two; the bus was
        // stopped first, so no further change events are emitted into a closing server.
        server?.stop(gracePeriodMillis = 1000, timeoutMillis = 2000)
        server = null
    }
}
