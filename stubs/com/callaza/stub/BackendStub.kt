// A stand-in for the hosted backend (Supabase-style auth, REST tables, RPCs, storage and the
// realtime socket), written from the calls SupaClient and RealtimeClient make. It is not the real
// service: it keeps everything in memory, serves only those calls, and runs in-process on a
// loopback port (OkHttp's MockWebServer) for the tests and local runs.
package com.callaza.stub

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.net.InetAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class BackendStub(vararg inviteCodes: String) {
    private class Account(val id: String, val email: String, val password: String, val displayName: String)
    private class Blob(val contentType: String, val bytes: ByteArray)
    private class Fail(val status: Int, val error: String, msg: String) : Exception(msg)

    // Whole numbers stay Long, so they go back out as 12 and not 12.0; a null column goes out as
    // null, as the service sends it.
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create()
    private val rowType = object : TypeToken<MutableMap<String, Any?>>() {}.type
    private val server = MockWebServer()

    // All state below is guarded by lock; the server answers on several threads.
    private val lock = Any()
    private val tables = mutableMapOf<String, MutableList<MutableMap<String, Any?>>>()
    private val accounts = mutableMapOf<String, Account>()       // by lower-case email
    private val accessTokens = mutableMapOf<String, String>()    // token -> user id
    private val refreshTokens = mutableMapOf<String, String>()   // token -> user id
    private val invites = inviteCodes.associateWith { false }.toMutableMap() // code -> redeemed
    private val objects = mutableMapOf<String, Blob>()           // encoded bucket path -> object
    private val signatures = mutableMapOf<String, String>()      // signed-URL token -> path
    private var lastStamp = Instant.EPOCH
    private val sockets = ConcurrentHashMap<WebSocket, String>() // joined socket -> topic
    // Like the service's replication stream, one thread pushes inserts after they have been answered.
    private val pusher = Executors.newSingleThreadScheduledExecutor { Thread(it, "realtime-push").apply { isDaemon = true } }

    /** Whether new accounts must confirm their email before they get a session. */
    @Volatile var confirmEmail = false

    /** Base URL, no trailing slash; read it after [start]. */
    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start() {
        server.dispatcher = router
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    fun shutdown() {
        pusher.shutdownNow()
        sockets.keys.forEach { it.close(1001, "server shutdown") }
        server.shutdown()
    }

    /** An account with its profile row, as if signed up and set up earlier; returns the user id. */
    fun createUser(email: String, password: String, displayName: String): String {
        val id = register(email, password, displayName)
        insert("profiles", mapOf("id" to id, "display_name" to displayName))
        return id
    }

    /** A server-side insert: gets ids, timestamps and defaults, and a message is pushed over realtime. */
    fun insert(table: String, row: Map<String, Any?>): Map<String, Any?> = write(table, row, merge = false)

    /** How many realtime sockets have joined. */
    val realtimeClients: Int get() = sockets.size

    fun rows(table: String): List<Map<String, Any?>> = synchronized(lock) { rowsOf(table).map { it.toMap() } }

    // ---------- Data ----------
    private val tableNames =
        setOf("profiles", "rooms", "room_members", "messages", "typing_status", "message_reactions", "read_receipts")
    // Unique keys used for conflicts and merge-duplicates upserts; other tables key on a generated id.
    private val keys = mapOf(
        "profiles" to listOf("id"),
        "room_members" to listOf("room_id", "user_id"),
        "typing_status" to listOf("room_id", "user_id"),
        "read_receipts" to listOf("room_id", "user_id"),
    )
    // Column defaults the client reads back as non-null.
    private val defaults = mapOf(
        "rooms" to mapOf("is_private" to false, "is_dm" to false),
        "messages" to mapOf("type" to "text"),
    )

    private fun rowsOf(name: String) =
        if (name in tableNames) tables.getOrPut(name) { mutableListOf() }
        else throw Fail(404, "42P01", "relation \"$name\" does not exist")

    // Strictly increasing, so rows written in the same instant still sort by created_at.
    private fun stamp(): String {
        val now = Instant.now().truncatedTo(ChronoUnit.MICROS)
        lastStamp = if (now > lastStamp) now else lastStamp.plus(1, ChronoUnit.MICROS)
        return lastStamp.toString()
    }

    private fun write(table: String, row: Map<String, Any?>, merge: Boolean): Map<String, Any?> {
        return synchronized(lock) {
            val key = keys[table] ?: listOf("id")
            val now = stamp()
            val fresh = LinkedHashMap<String, Any?>()
            if (table !in keys) fresh["id"] = UUID.randomUUID().toString()
            fresh["created_at"] = now
            if (table == "rooms") fresh["last_activity_at"] = now
            defaults[table]?.let(fresh::putAll)
            fresh.putAll(row)
            val existing = rowsOf(table).firstOrNull { r -> key.all { r[it] == fresh[it] } }
            when {
                existing == null -> {
                    rowsOf(table) += fresh
                    // A new message moves its room up the list, and goes out over realtime a short
                    // lag after its insert has answered; scheduled under the lock, so in insert order.
                    if (table == "messages") {
                        rowsOf("rooms").firstOrNull { it["id"] == fresh["room_id"] }
                            ?.set("last_activity_at", fresh["created_at"])
                        val record = fresh.toMap()
                        pusher.schedule({ broadcast(record) }, PUSH_LAG_MS, TimeUnit.MILLISECONDS)
                    }
                    fresh.toMap()
                }
                merge -> existing.apply { putAll(row) }.toMap()
                else -> throw Fail(409, "23505", "duplicate key value violates unique constraint on $table $key")
            }
        }
    }

    private fun query(table: String, url: HttpUrl): List<MutableMap<String, Any?>> {
        var rows = rowsOf(table).filter { row ->
            url.queryParameterNames.filter { it !in setOf("select", "order", "limit") }
                .all { col -> url.queryParameterValues(col).all { matches(row[col], it.orEmpty()) } }
        }
        url.queryParameter("order")?.let { order ->
            val col = order.substringBefore('.')
            val byCol = Comparator<Map<String, Any?>> { a, b -> compare(a[col], b[col]) }
            rows = rows.sortedWith(if (order.split('.').getOrNull(1) == "desc") byCol.reversed() else byCol)
        }
        url.queryParameter("limit")?.let { rows = rows.take(it.toInt()) }
        return rows
    }

    /**
     * Only eq, neq, gt and in are understood, and any other operator gets a 400 here; PostgREST
     * also accepts lt, gte, like, is and its other operators.
     */
    private fun matches(value: Any?, filter: String): Boolean {
        val arg = filter.substringAfter('.')
        return when (filter.substringBefore('.')) {
            "eq" -> value?.toString() == arg
            "neq" -> value != null && value.toString() != arg   // SQL: NULL <> x is not true
            "gt" -> value != null && compare(value, arg) > 0
            "in" -> value != null && value.toString() in arg.removeSurrounding("(", ")").split(',')
            else -> throw Fail(400, "PGRST100", "unsupported filter $filter")
        }
    }

    // Timestamps compare as instants (their text length varies), numbers as numbers, else as text.
    private fun compare(a: Any?, b: Any?): Int {
        if (a == null || b == null) return compareValues(a?.toString(), b?.toString())
        val (x, y) = a.toString() to b.toString()
        val (ix, iy) = runCatching { Instant.parse(x) }.getOrNull() to runCatching { Instant.parse(y) }.getOrNull()
        if (ix != null && iy != null) return ix.compareTo(iy)
        val (dx, dy) = x.toDoubleOrNull() to y.toDoubleOrNull()
        if (dx != null && dy != null) return dx.compareTo(dy)
        return x.compareTo(y)
    }

    /**
     * A selected column that the row lacks is silently dropped, and an embedded select such as a
     * joined table yields nothing for that entry; PostgREST answers an unknown column with an
     * error and resolves the embed.
     */
    private fun project(row: Map<String, Any?>, select: String?): Map<String, Any?> =
        if (select == null || select == "*") row.toMap()
        else select.split(',').filter { it in row }.associateWith { row[it] }

    // ---------- HTTP ----------
    private val router = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = try {
            route(request)
        } catch (f: Fail) {
            json(f.status, mapOf("error" to f.error, "msg" to f.message))
        } catch (e: Exception) {
            json(400, mapOf("error" to "bad_request", "msg" to e.toString()))
        }
    }

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: throw Fail(400, "bad_request", "no request URL")
        val path = url.encodedPath
        val method = req.method
        if (path == "/realtime/v1/websocket") {
            if (url.queryParameter("apikey").isNullOrBlank()) throw Fail(401, "no_api_key", "No API key found in request")
            return MockResponse().withWebSocketUpgrade(realtime)
        }
        // A signed URL carries its own token and is fetched like a plain link.
        if (method == "GET" && path.startsWith(SIGN)) return download(path.removePrefix(SIGN), url.queryParameter("token"))
        if (req.getHeader("apikey").isNullOrBlank()) throw Fail(401, "no_api_key", "No API key found in request")
        return when {
            method == "POST" && path == "/auth/v1/signup" -> signUp(body(req))
            method == "POST" && path == "/auth/v1/token" -> json(200, session(grant(url.queryParameter("grant_type"), body(req))))
            method == "POST" && path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), req)
            path.startsWith("/rest/v1/") -> rest(method.orEmpty(), path.removePrefix("/rest/v1/"), url, req)
            method == "POST" && path.startsWith(SIGN) -> sign(path.removePrefix(SIGN), req)
            method == "POST" && path.startsWith(OBJECT) -> upload(path.removePrefix(OBJECT), req)
            else -> throw Fail(404, "not_found", "no route for $method $path")
        }
    }

    private fun body(req: RecordedRequest): MutableMap<String, Any?> =
        gson.fromJson<MutableMap<String, Any?>>(req.body.readUtf8(), rowType) ?: mutableMapOf()

    private fun json(status: Int, body: Any?) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun text(body: String) = MockResponse().setHeader("Content-Type", "text/plain").setBody(body)

    private fun caller(req: RecordedRequest): String =
        synchronized(lock) { accessTokens[req.getHeader("Authorization")?.removePrefix("Bearer ")] }
            ?: throw Fail(401, "invalid_jwt", "missing or unknown access token")

    // ---------- Auth ----------
    private fun register(email: String, password: String, displayName: String): String = synchronized(lock) {
        if (email.lowercase() in accounts) throw Fail(422, "user_already_exists", "User already registered")
        Account(UUID.randomUUID().toString(), email, password, displayName)
            .also { accounts[email.lowercase()] = it }.id
    }

    private fun user(id: String): Map<String, Any?> = synchronized(lock) {
        val a = accounts.values.first { it.id == id }
        mapOf("id" to a.id, "email" to a.email, "user_metadata" to mapOf("display_name" to a.displayName))
    }

    /**
     * Tokens here are random strings that never expire and are never checked as JWTs, despite
     * expires_in of 3600; the real service issues signed JWTs that stop working once that time has
     * passed.
     */
    private fun session(userId: String): Map<String, Any?> = synchronized(lock) {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = userId
        refreshTokens[refresh] = userId
        mapOf("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer",
            "expires_in" to 3600, "user" to user(userId))
    }

    // With confirmEmail set, a sign-up waits for the emailed link: the user comes back without a session.
    private fun signUp(body: Map<String, Any?>): MockResponse {
        val email = (body["email"] as? String)?.trim()
        val password = body["password"] as? String
        if (email.isNullOrEmpty() || password.isNullOrEmpty()) throw Fail(400, "validation_failed", "email and password are required")
        val name = (body["data"] as? Map<*, *>)?.get("display_name") as? String ?: ""
        val id = register(email, password, name)
        return json(200, if (confirmEmail) mapOf("user" to user(id)) else mapOf("user" to user(id), "session" to session(id)))
    }

    /** The user a token grant is for; a refresh token is spent by its use. */
    private fun grant(type: String?, body: Map<String, Any?>): String = synchronized(lock) {
        when (type) {
            "password" -> accounts[(body["email"] as? String)?.trim()?.lowercase()]
                ?.takeIf { it.password == body["password"] }?.id
                ?: throw Fail(400, "invalid_grant", "Invalid login credentials")
            "refresh_token" -> refreshTokens.remove(body["refresh_token"] as? String)
                ?: throw Fail(400, "invalid_grant", "Invalid Refresh Token")
            else -> throw Fail(400, "unsupported_grant_type", "unsupported grant_type $type")
        }
    }

    // ---------- RPC ----------
    private fun rpc(name: String, req: RecordedRequest): MockResponse {
        val code = body(req)["p_code"] as? String
        return when (name) {
            "check_token_validity" -> text(synchronized(lock) { invites[code] == false }.toString())
            "redeem_token" -> {
                caller(req)
                text(synchronized(lock) {
                    when (invites[code]) {
                        null -> "ERR:Invalid invite code"
                        true -> "ERR:Invite code already used"
                        false -> { invites[code!!] = true; "OK" }
                    }
                })
            }
            else -> throw Fail(404, "PGRST202", "no function $name")
        }
    }

    // ---------- REST ----------
    private fun rest(method: String, table: String, url: HttpUrl, req: RecordedRequest): MockResponse {
        rowsOf(table)
        caller(req)
        val prefer = req.getHeader("Prefer").orEmpty()
        return when (method) {
            "GET" -> json(200, synchronized(lock) { query(table, url).map { project(it, url.queryParameter("select")) } })
            "POST" -> {
                val row = write(table, body(req), merge = "resolution=merge-duplicates" in prefer)
                if ("return=representation" in prefer) json(201, listOf(row)) else MockResponse().setResponseCode(201)
            }
            "PATCH" -> {
                val patch = body(req)
                synchronized(lock) { query(table, url).forEach { it.putAll(patch) } }
                MockResponse().setResponseCode(204)
            }
            "DELETE" -> {
                synchronized(lock) {
                    val gone = query(table, url)
                    rowsOf(table).removeAll { row -> gone.any { it === row } }
                }
                MockResponse().setResponseCode(204)
            }
            else -> throw Fail(405, "method_not_allowed", method)
        }
    }

    // ---------- Storage (bucket chat-attachments) ----------
    private fun upload(path: String, req: RecordedRequest): MockResponse {
        caller(req)
        synchronized(lock) {
            // An upload to a path that is already taken overwrites the object here; the storage
            // service refuses that unless the request asks for an upsert.
            objects[path] = Blob(req.getHeader("Content-Type") ?: "application/octet-stream", req.body.readByteArray())
        }
        return json(200, mapOf("Key" to "chat-attachments/$path"))
    }

    private fun sign(path: String, req: RecordedRequest): MockResponse {
        caller(req)
        val token = synchronized(lock) {
            if (path !in objects) throw Fail(404, "not_found", "Object not found")
            UUID.randomUUID().toString().also { signatures[it] = path }
        }
        return json(200, mapOf("signedURL" to "$SIGN$path?token=$token"))
    }

    private fun download(path: String, token: String?): MockResponse {
        val blob = synchronized(lock) { objects[path]?.takeIf { signatures[token] == path } }
            ?: throw Fail(400, "InvalidSignature", "invalid or missing signature")
        return MockResponse().setHeader("Content-Type", blob.contentType).setBody(Buffer().write(blob.bytes))
    }

    // ---------- Realtime (Phoenix channel frames) ----------
    private val realtime = object : WebSocketListener() {
        // Only phx_join frames get an answer, and heartbeats, leaves and all other events are
        // ignored; a Phoenix server replies to each heartbeat with a phx_reply.
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = gson.fromJson<Map<String, Any?>>(text, rowType) ?: return
            val topic = frame["topic"] as? String
            if (frame["event"] != "phx_join" || topic == null) return
            val token = (frame["payload"] as? Map<*, *>)?.get("access_token") as? String
            val ok = synchronized(lock) { token != null && token in accessTokens }
            if (ok) sockets[webSocket] = topic
            webSocket.send(gson.toJson(mapOf("event" to "phx_reply", "topic" to topic, "ref" to frame["ref"],
                "payload" to mapOf("status" to if (ok) "ok" else "error", "response" to emptyMap<String, Any>()))))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    /**
     * Every message insert goes to every joined socket under whatever topic it joined, with no
     * check of a channel's table, filter or access; the realtime service sends a change only to
     * channels whose postgres_changes settings match it.
     */
    private fun broadcast(record: Map<String, Any?>) {
        for ((socket, topic) in sockets) {
            socket.send(gson.toJson(mapOf("event" to "postgres_changes", "topic" to topic, "ref" to null,
                "payload" to mapOf("data" to mapOf("type" to "INSERT", "schema" to "public", "table" to "messages",
                    "record" to record)))))
        }
    }

    private companion object {
        const val OBJECT = "/storage/v1/object/chat-attachments/"
        const val SIGN = "/storage/v1/object/sign/chat-attachments/"
        const val PUSH_LAG_MS = 200L
    }
}
