/*
 * Stand-in for the app's cloud backend: the Supabase project that supabase-kt talks to (GoTrue auth,
 * PostgREST tables, Storage buckets, Realtime postgres changes). A small Ktor (CIO) server on 127.0.0.1
 * with its data in memory, answering the calls the app makes. Users come from addUser; rows and objects
 * from the app's requests or from test code (insertRow, putObject). It starts with no paid plan.
 */
package app.milavia.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.defaultForFilePath
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.contentType
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class BackendStandIn(private val port: Int) {

    val url = "http://127.0.0.1:$port"

    /** An error answered in the shape of the service the request went to (see StatusPages below). */
    private class Refusal(val status: Int, val code: String, override val message: String) : Exception(message)

    private class User(val id: String, val email: String, val password: String, val createdAt: String)
    private class Stored(val id: String, val bytes: ByteArray, val mime: String, val createdAt: String, val updatedAt: String)
    private class Change(val type: String, val record: JsonObject?, val old: JsonObject?)
    private class Subscription(
        val socket: WebSocketSession, val v2: Boolean, val topic: String, val joinRef: String?,
        var uid: String?, val changes: List<JsonObject>,
    )

    private val lock = Any()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val users = ConcurrentHashMap<String, User>()
    /** refresh token -> (user id, session id) */
    private val refreshTokens = ConcurrentHashMap<String, Pair<String, String>>()
    private val tables = listOf("notes", "user_profiles", "tier_config", "quick_sign_documents", "templates", "app_releases")
        .associateWith { mutableListOf<JsonObject>() }
    /** Row level security: a user sees only the rows whose owner column holds its id. */
    private val owner = mapOf("notes" to "user_id", "quick_sign_documents" to "user_id", "templates" to "user_id", "user_profiles" to "id")
    /** Written only by the service side (test code), read by the app. */
    private val readOnly = setOf("user_profiles", "tier_config", "app_releases")
    private val columnDefaults = mapOf(
        "notes" to mapOf("title" to JsonPrimitive(""), "folder_path" to JsonPrimitive(""),
            "stroke_version" to JsonPrimitive(1), "has_pdf_background" to JsonPrimitive(false)),
    )
    private val buckets = setOf("strokes", "thumbnails", "pdfs", "quicksign", "templates", "releases")
    private val publicBuckets = setOf("releases")
    /** "bucket/path" -> object */
    private val objects = ConcurrentHashMap<String, Stored>()
    private val subscriptions = CopyOnWriteArrayList<Subscription>()
    private val subscriptionIds = AtomicInteger()

    private val server = embeddedServer(CIO, host = "127.0.0.1", port = port) {
        install(WebSockets)
        install(StatusPages) {
            exception<Refusal> { call, e ->
                val path = call.request.path()
                val body = buildJsonObject {
                    when {
                        path.startsWith("/auth") -> { put("code", e.status); put("error_code", e.code); put("msg", e.message) }
                        path.startsWith("/rest") -> { put("code", e.code); put("message", e.message); put("details", JsonNull); put("hint", JsonNull) }
                        else -> { put("statusCode", e.status); put("error", e.code); put("message", e.message) }
                    }
                }
                // Storage answers 400 with the real status in the body, which is where supabase-kt reads it
                val status = if (path.startsWith("/storage")) 400 else e.status
                call.respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))
            }
        }
        routing {
            // Auth (GoTrue)
            post("/auth/v1/token") {
                val body = call.receiveJson().jsonObject
                val (user, sessionId) = when (call.parameters["grant_type"]) {
                    "password" -> users[body.str("email").lowercase()]?.takeIf { it.password == body.str("password") }
                        ?.let { it to UUID.randomUUID().toString() }
                        ?: throw Refusal(400, "invalid_credentials", "Invalid login credentials")
                    "refresh_token" -> refreshTokens.remove(body.str("refresh_token"))
                        ?.let { (uid, sid) -> users.values.first { it.id == uid } to sid }
                        ?: throw Refusal(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                    else -> throw Refusal(400, "validation_failed", "Unsupported grant type")
                }
                call.reply(session(user, sessionId))
            }
            get("/auth/v1/user") {
                val uid = call.claims()?.str("sub") ?: throw Refusal(401, "no_authorization", "This endpoint requires a valid Bearer token")
                call.reply(userJson(users.values.first { it.id == uid }))
            }
            post("/auth/v1/logout") {
                val claims = call.claims() ?: throw Refusal(401, "no_authorization", "This endpoint requires a valid Bearer token")
                val global = call.parameters["scope"] == "global"
                // Any scope other than global ends only the calling session here. GoTrue's others
                // scope ends every session except the calling one, but this stub handles it the
                // same as local.
                refreshTokens.values.removeIf { (uid, sid) -> uid == claims.str("sub") && (global || sid == claims.str("session_id")) }
                call.respond(HttpStatusCode.NoContent)
            }

            // REST (PostgREST)
            route("/rest/v1/{table}") {
                get {
                    val table = call.table()
                    val uid = call.uid()
                    val params = call.request.queryParameters
                    // The select parameter is dropped by filters and never applied, so every
                    // column of each row is returned, unlike PostgREST, which returns only the
                    // listed columns.
                    var rows = synchronized(lock) { tables.getValue(table).filter { visible(table, uid, it) && matches(it, filters(params)) } }
                    params["order"]?.let { order ->
                        val column = order.substringBefore('.')
                        // Only the column before the first dot is sorted on, and .desc anywhere
                        // reverses it, so order=a.asc,b.desc sorts by a descending; PostgREST
                        // sorts by each listed column in turn.
                        val ascending = Comparator<JsonObject> { a, b -> compare(a[column], b[column].text() ?: return@Comparator -1) ?: 1 }
                        rows = rows.sortedWith(if (".desc" in order) ascending.reversed() else ascending)
                    }
                    rows = rows.drop(params["offset"]?.toInt() ?: 0).take(params["limit"]?.toInt() ?: Int.MAX_VALUE)
                    call.reply(JsonArray(rows))
                }
                post {
                    val table = call.table()
                    val uid = call.writer(table)
                    val body = when (val b = call.receiveJson()) { is JsonArray -> b.map { it.jsonObject }; else -> listOf(b.jsonObject) }
                    // Only merge-duplicates makes a write an upsert, so with ignore-duplicates an
                    // existing key still gets 409 here, where PostgREST skips the row. on_conflict
                    // is taken as one column name, not PostgREST's comma-separated list.
                    val upsert = "merge-duplicates" in call.prefer()
                    val changes = write(table, uid, body, upsert, call.parameters["on_conflict"] ?: "id")
                    call.written(changes.map { it.record!! }, HttpStatusCode.Created)
                }
                patch {
                    val table = call.table()
                    val uid = call.writer(table)
                    val patch = call.receiveJson().jsonObject
                    val column = owner[table]
                    if (column != null && patch[column] != null && patch.str(column) != uid) rls(table)
                    val changes = synchronized(lock) {
                        val rows = tables.getValue(table)
                        rows.indices.filter { visible(table, uid, rows[it]) && matches(rows[it], filters(call.request.queryParameters)) }
                            .map { i -> val old = rows[i]; rows[i] = JsonObject(old + patch); Change("UPDATE", rows[i], old) }
                    }
                    publish(table, changes)
                    call.written(changes.map { it.record!! }, HttpStatusCode.OK)
                }
                delete {
                    val table = call.table()
                    val uid = call.writer(table)
                    val changes = synchronized(lock) {
                        val rows = tables.getValue(table)
                        val gone = rows.filter { visible(table, uid, it) && matches(it, filters(call.request.queryParameters)) }
                        rows.removeAll(gone)
                        gone.map { Change("DELETE", null, it) }
                    }
                    publish(table, changes)
                    call.written(changes.map { it.old!! }, HttpStatusCode.OK)
                }
            }

            // Storage
            route("/storage/v1/object") {
                post("/list/{bucket}") {
                    val bucket = call.parameters["bucket"]!!
                    val body = call.receiveJson().jsonObject
                    val prefix = body.str("prefix").trim('/')
                    access(bucket, prefix, call.uid(), write = false)
                    val folder = "$bucket/" + if (prefix.isEmpty()) "" else "$prefix/"
                    val search = body.str("search").lowercase()
                    // Direct children of the prefix: files, and one entry (with no id) per sub-folder
                    val items = objects.entries.filter { it.key.startsWith(folder) }
                        .map { (key, stored) -> key.removePrefix(folder).let { it.substringBefore('/') to stored.takeIf { _ -> '/' !in it } } }
                        .distinctBy { it.first }
                        .filter { it.first.lowercase().startsWith(search) }
                        .sortedBy { it.first }
                        .drop(body["offset"]?.jsonPrimitive?.intOrNull ?: 0)
                        .take(body["limit"]?.jsonPrimitive?.intOrNull ?: 100)
                    call.reply(JsonArray(items.map { (name, stored) -> fileJson(name, stored) }))
                }
                get("/authenticated/{bucket}/{path...}") { call.download(call.uid()) }
                get("/public/{bucket}/{path...}") { call.download(null) }
                post("/{bucket}/{path...}") {
                    val (bucket, path) = call.objectPath()
                    access(bucket, path, call.uid(), write = true)
                    val bytes = call.receive<ByteArray>()
                    val upsert = call.request.headers["x-upsert"] == "true"
                    val stored = synchronized(lock) {
                        if (!upsert && objects.containsKey("$bucket/$path")) throw Refusal(409, "Duplicate", "The resource already exists")
                        store(bucket, path, bytes, call.request.contentType().withoutParameters().toString())
                    }
                    call.reply(buildJsonObject { put("Key", "$bucket/$path"); put("Id", stored.id) })
                }
                delete("/{bucket}") {
                    val bucket = call.parameters["bucket"]!!
                    val uid = call.uid()
                    val paths = call.receiveJson().jsonObject["prefixes"]!!.jsonArray.map { it.jsonPrimitive.content }
                    paths.forEach { access(bucket, it, uid, write = true) }
                    val gone = paths.mapNotNull { path -> objects.remove("$bucket/$path")?.let { fileJson(path, it) } }
                    call.reply(JsonArray(gone))
                }
            }

            // Realtime (Phoenix channels over a websocket, protocol 1.0.0 objects or 2.0.0 arrays)
            webSocket("/realtime/v1/websocket") {
                try {
                    for (frame in incoming) {
                        val text = (frame as? Frame.Text)?.readText() ?: continue
                        val v2 = text.startsWith("[")
                        val message = Json.parseToJsonElement(text)
                        val parts = if (v2) message.jsonArray.toList()
                            else listOf("join_ref", "ref", "topic", "event", "payload").map { message.jsonObject[it] ?: JsonNull }
                        val (joinRef, ref) = parts[0].text() to parts[1].text()
                        val (topic, event) = parts[2].jsonPrimitive.content to parts[3].jsonPrimitive.content
                        val payload = parts[4].jsonObject
                        var reply = buildJsonObject { put("status", "ok"); put("response", JsonObject(emptyMap())) }
                        try {
                            when (event) {
                                "phx_join" -> {
                                    val uid = subject(payload["access_token"].text())
                                    val changes = (payload["config"]?.jsonObject?.get("postgres_changes")?.jsonArray ?: JsonArray(emptyList()))
                                        .map { JsonObject(it.jsonObject + ("id" to JsonPrimitive(subscriptionIds.incrementAndGet()))) }
                                    subscriptions.removeIf { it.socket == this && it.topic == topic }
                                    subscriptions += Subscription(this, v2, topic, joinRef, uid, changes)
                                    reply = buildJsonObject { put("status", "ok"); put("response", buildJsonObject { put("postgres_changes", JsonArray(changes)) }) }
                                }
                                "access_token" -> {
                                    val uid = subject(payload["access_token"].text())
                                    subscriptions.filter { it.socket == this && it.topic == topic }.forEach { it.uid = uid }
                                }
                                "phx_leave" -> subscriptions.removeIf { it.socket == this && it.topic == topic }
                            }
                        } catch (e: Refusal) {
                            reply = buildJsonObject { put("status", "error"); put("response", buildJsonObject { put("reason", e.message) }) }
                        }
                        if (event != "access_token") send(frame(v2, joinRef, ref, topic, "phx_reply", reply))
                    }
                } finally {
                    subscriptions.removeIf { it.socket == this }
                }
            }
        }
    }

    fun start(): BackendStandIn = apply { server.start(wait = false) }

    fun stop() = server.stop(100, 1000)

    /** Adds a user who can sign in with [email] and [password]; returns its id (the same id when added again). */
    fun addUser(email: String, password: String): String {
        val user = users.computeIfAbsent(email.lowercase()) { User(UUID.randomUUID().toString(), email, password, now()) }
        require(user.password == password) { "$email was added with another password" }
        return user.id
    }

    fun rows(table: String): List<JsonObject> = synchronized(lock) { tables.getValue(table).toList() }

    /** Inserts (or merges by id) a row as the service side does: no row level security. */
    fun insertRow(table: String, row: JsonObject) {
        write(table, null, listOf(row), upsert = true, key = "id")
    }

    fun objectBytes(bucket: String, path: String): ByteArray? = objects["$bucket/$path"]?.bytes

    fun putObject(bucket: String, path: String, bytes: ByteArray) {
        synchronized(lock) { store(bucket, path, bytes, ContentType.defaultForFilePath(path).toString()) }
    }

    // Auth

    private fun now() = Instant.now().toString()

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(data: String) =
        b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray()))

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id); put("aud", "authenticated"); put("role", "authenticated"); put("email", user.email)
        put("created_at", user.createdAt); put("updated_at", user.createdAt)
        put("app_metadata", buildJsonObject { put("provider", "email") }); put("user_metadata", JsonObject(emptyMap()))
    }

    /** A GoTrue session whose access token is an HS256 JWT carrying the user id as `sub`. */
    private fun session(user: User, sessionId: String): JsonObject {
        val issued = Instant.now().epochSecond
        val claims = buildJsonObject {
            put("sub", user.id); put("email", user.email); put("aud", "authenticated"); put("role", "authenticated")
            put("session_id", sessionId); put("iat", issued); put("exp", issued + TOKEN_SECONDS)
        }
        val unsigned = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        val refreshToken = UUID.randomUUID().toString()
        refreshTokens[refreshToken] = user.id to sessionId
        return buildJsonObject {
            put("access_token", "$unsigned.${sign(unsigned)}"); put("token_type", "bearer"); put("expires_in", TOKEN_SECONDS)
            put("expires_at", issued + TOKEN_SECONDS); put("refresh_token", refreshToken); put("user", userJson(user))
        }
    }

    /** The claims of a user token; null for the anon key (no `sub`). A user token that fails its check is refused. */
    private fun verify(token: String?): JsonObject? {
        val parts = token?.split(".") ?: return null
        val claims = runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull()
        // A token that does not decode or has no sub is treated as the anon key with no signature
        // check, while the real services reject a malformed or wrongly signed JWT.
        if (claims?.get("sub") == null) return null
        if (parts.size != 3 || sign(parts[0] + "." + parts[1]) != parts[2]) throw Refusal(401, "bad_jwt", "invalid JWT: signature is invalid")
        if ((claims["exp"]?.jsonPrimitive?.longOrNull ?: 0) < Instant.now().epochSecond) throw Refusal(401, "bad_jwt", "JWT expired")
        return claims
    }

    private fun subject(token: String?) = verify(token)?.str("sub")

    private fun ApplicationCall.claims() = verify(request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer "))

    private fun ApplicationCall.uid() = claims()?.str("sub")

    // REST

    private fun ApplicationCall.table(): String =
        parameters["table"]!!.takeIf { it in tables } ?: throw Refusal(404, "PGRST205", "Could not find the table 'public.${parameters["table"]}'")

    private fun rls(table: String): Nothing = throw Refusal(403, "42501", "new row violates row-level security policy for table \"$table\"")

    /** The signed-in user who may write [table]; anonymous callers and read-only tables are refused. */
    private fun ApplicationCall.writer(table: String): String = uid()?.takeIf { table !in readOnly } ?: rls(table)

    private fun ApplicationCall.prefer() = request.headers.getAll("Prefer").orEmpty().joinToString(",")

    private suspend fun ApplicationCall.written(rows: List<JsonObject>, status: HttpStatusCode) {
        if ("return=representation" in prefer()) reply(JsonArray(rows), status)
        else respond(if (status == HttpStatusCode.Created) status else HttpStatusCode.NoContent)
    }

    private fun visible(table: String, uid: String?, row: JsonObject) =
        owner[table]?.let { uid != null && row.str(it) == uid } ?: true

    private fun filters(params: Parameters) =
        params.entries().filter { it.key !in setOf("select", "order", "limit", "offset", "columns", "on_conflict") }
            .flatMap { (column, values) -> values.map { column to it } }

    /** PostgREST filters as the app sends them (`column=op.value`); timestamps are compared as times. */
    private fun matches(row: JsonObject, filters: List<Pair<String, String>>) = filters.all { (column, filter) ->
        val c = compare(row[column], filter.substringAfter('.'))
        // Only eq and gt are known; any other PostgREST operator, such as neq, lt or in, is
        // answered with 400 PGRST100 here.
        when (val op = filter.substringBefore('.')) {
            "eq" -> c == 0
            "gt" -> c != null && c > 0
            else -> throw Refusal(400, "PGRST100", "unsupported operator $op")
        }
    }

    private fun compare(value: JsonElement?, other: String): Int? {
        val text = value.text() ?: return null
        val time = { s: String -> runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull() }
        time(text)?.let { t -> time(other)?.let { return t.compareTo(it) } }
        text.toBigDecimalOrNull()?.let { n -> other.toBigDecimalOrNull()?.let { return n.compareTo(it) } }
        return text.compareTo(other)
    }

    /**
     * Inserts rows, or merges them into the row with the same [key] when [upsert] (keeping the columns a row leaves
     * out). [uid] is the signed-in writer, checked against the owner column; null is the service side.
     */
    private fun write(table: String, uid: String?, body: List<JsonObject>, upsert: Boolean, key: String): List<Change> {
        val column = owner[table]
        val changes = synchronized(lock) {
            val rows = tables.getValue(table)
            body.map { given ->
                if (uid != null && column != null && given[column] != null && given.str(column) != uid) rls(table)
                val i = rows.indexOfFirst { given[key] != null && it[key] == given[key] }
                if (i >= 0) {
                    if (!upsert) throw Refusal(409, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"")
                    if (uid != null && !visible(table, uid, rows[i])) rls(table)
                    val old = rows[i]
                    rows[i] = JsonObject(old + given)
                    Change("UPDATE", rows[i], old)
                } else {
                    val defaults = mutableMapOf<String, JsonElement>("id" to JsonPrimitive(UUID.randomUUID().toString()),
                        "created_at" to JsonPrimitive(now()), "updated_at" to JsonPrimitive(now()))
                    if (uid != null && column != null) defaults[column] = JsonPrimitive(uid)
                    val row = JsonObject(defaults + columnDefaults[table].orEmpty() + given)
                    rows += row
                    Change("INSERT", row, null)
                }
            }
        }
        publish(table, changes)
        return changes
    }

    // Realtime

    private fun frame(v2: Boolean, joinRef: String?, ref: String?, topic: String, event: String, payload: JsonObject) = Frame.Text(
        if (v2) buildJsonArray { add(joinRef); add(ref); add(topic); add(event); add(payload) }.toString()
        else buildJsonObject { put("join_ref", joinRef); put("ref", ref); put("topic", topic); put("event", event); put("payload", payload) }.toString()
    )

    /** Sends each row change to the channels whose postgres_changes config (table, event, filter) and user match it. */
    private fun publish(table: String, changes: List<Change>) = changes.forEach { change ->
        val row = change.record ?: change.old!!
        for (s in subscriptions) {
            if (!visible(table, s.uid, row)) continue
            val ids = s.changes.filter { config ->
                val filter = config["filter"].text()?.let { listOf(it.substringBefore('=') to it.substringAfter('=')) }.orEmpty()
                config.str("table") == table && config.str("event").let { it == "*" || it == change.type } &&
                    runCatching { matches(row, filter) }.getOrDefault(false)
            }.map { it["id"]!! }
            if (ids.isEmpty()) continue
            val data = buildJsonObject {
                put("schema", "public"); put("table", table); put("commit_timestamp", now()); put("type", change.type)
                change.record?.let { put("record", it) }
                change.old?.let { put("old_record", it) }
                // Every column is listed with type text whatever its value holds, whereas Realtime
                // reports each column's database type.
                put("columns", JsonArray(row.keys.map { buildJsonObject { put("name", it); put("type", "text") } }))
                put("errors", JsonNull)
            }
            s.socket.outgoing.trySend(frame(s.v2, s.joinRef, null, s.topic, "postgres_changes", buildJsonObject {
                put("ids", JsonArray(ids)); put("data", data)
            }))
        }
    }

    // Storage

    private fun ApplicationCall.objectPath() = parameters["bucket"]!! to parameters.getAll("path")!!.joinToString("/")

    /** Public buckets are readable by anyone; in the others a path's first folder is its owner's user id. */
    private fun access(bucket: String, path: String, uid: String?, write: Boolean) {
        if (bucket !in buckets) throw Refusal(404, "Bucket not found", "Bucket not found")
        val allowed = if (bucket in publicBuckets && !write) true else uid != null && path.substringBefore('/') == uid
        if (!allowed) throw Refusal(403, "Unauthorized", "new row violates row-level security policy")
    }

    private suspend fun ApplicationCall.download(uid: String?) {
        val (bucket, path) = objectPath()
        access(bucket, path, uid, write = false)
        val stored = objects["$bucket/$path"] ?: throw Refusal(404, "not_found", "Object not found")
        respondBytes(stored.bytes, ContentType.parse(stored.mime))
    }

    private fun store(bucket: String, path: String, bytes: ByteArray, mime: String): Stored {
        val old = objects["$bucket/$path"]
        return Stored(old?.id ?: UUID.randomUUID().toString(), bytes, mime, old?.createdAt ?: now(), now())
            .also { objects["$bucket/$path"] = it }
    }

    private fun fileJson(name: String, stored: Stored?) = buildJsonObject {
        put("name", name); put("id", stored?.id)
        put("created_at", stored?.createdAt); put("updated_at", stored?.updatedAt); put("last_accessed_at", stored?.updatedAt)
        put("metadata", stored?.let { buildJsonObject { put("size", it.bytes.size); put("mimetype", it.mime) } } ?: JsonNull)
    }

    // JSON

    private suspend fun ApplicationCall.receiveJson(): JsonElement = Json.parseToJsonElement(receiveText().ifBlank { "{}" })

    private suspend fun ApplicationCall.reply(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(body.toString(), ContentType.Application.Json, status)

    private fun JsonElement?.text() = (this as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.str(key: String) = this[key].text() ?: ""

    private companion object {
        const val TOKEN_SECONDS = 3600L
    }
}
