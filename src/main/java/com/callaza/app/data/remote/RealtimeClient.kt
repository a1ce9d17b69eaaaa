package com.callaza.app.data.remote

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.schedule
import kotlin.concurrent.scheduleAtFixedRate
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Minimal Supabase Realtime (Phoenix) client over WebSocket.
 * Subscribes to postgres_changes INSERT on public.messages and invokes
 * [onMessageInsert] with the affected room_id on each new message.
 */
class RealtimeClient(
    private val authStore: AuthStore,
    private val onMessageInsert: (roomId: String) -> Unit
) {
    private val gson = Gson()
    /**
     * OkHttp pings every 25 seconds and fails the socket if no pong comes back. The server drops a
     * socket that sends no channel heartbeat, so one goes out on the same beat.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    private val timer = Timer("realtime", true)
    private var heartbeat: TimerTask? = null

    private var socket: WebSocket? = null
    /**
     * Each join gets a fresh ref, "1" then "2"; the counter is not reset on reconnect.
     */
    private var refCounter = 0
    private fun nextRef() = (++refCounter).toString()

    fun connect() {
        // Closing the old socket first leaves at most one connection; with no access token it
        // stays disconnected.
        disconnect()
        val token = authStore.accessToken() ?: return
        // The socket is on the REST host: http(s) becomes ws(s).
        val url = SupaClient.URL.replaceFirst("http", "ws") + "/realtime/v1/websocket" +
                "?apikey=${SupaClient.KEY}&vsn=1.0.0"
        val req = Request.Builder().url(url).build()
        socket = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // The token read at connect time goes into the join, so a refreshed token takes
                // another connect.
                joinMessages(ws, token)
                heartbeat = timer.scheduleAtFixedRate(25_000, 25_000) {
                    ws.send(gson.toJson(mapOf("topic" to "phoenix", "event" to "heartbeat",
                        "payload" to emptyMap<String, Any>(), "ref" to nextRef())))
                }
            }

            override fun onMessage(ws: WebSocket, text: String) {
                handle(text)
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) = reconnectLater(ws)

            override fun onClosing(ws: WebSocket, code: Int, reason: String) = reconnectLater(ws)
        })
    }

    // A dropped or server-closed socket that is still the current one reconnects after a pause;
    // disconnect() clears socket first, so a wanted close does not.
    private fun reconnectLater(ws: WebSocket) {
        if (socket === ws) timer.schedule(RECONNECT_MS) { if (socket === ws) connect() }
    }

    fun disconnect() {
        heartbeat?.cancel()
        try {
            // 1000 is the normal-closure code.
            socket?.close(1000, "bye")
        } catch (_: Exception) {
        }
        socket = null
    }

    private fun joinMessages(ws: WebSocket, token: String) {
        val join = mapOf(
            "topic" to "realtime:public:messages",
            "event" to "phx_join",
            "payload" to mapOf(
                "config" to mapOf(
                    "broadcast" to mapOf("ack" to false, "self" to false),
                    "presence" to mapOf("key" to ""),
                    "postgres_changes" to listOf(
                        mapOf("event" to "INSERT", "schema" to "public", "table" to "messages")
                    )
                ),
                "access_token" to token
            ),
            "ref" to nextRef()
        )
        ws.send(gson.toJson(join))
    }

    /**
     * Only a postgres_changes INSERT whose record has a room_id reaches the callback; every other
     * or malformed frame is dropped silently.
     */
    private fun handle(text: String) {
        try {
            val msg = gson.fromJson(text, JsonObject::class.java)
            val event = msg.get("event")?.asString ?: return
            if (event != "postgres_changes") return
            // The change sits in payload.data; older servers put it in payload itself.
            val payload = msg.getAsJsonObject("payload")?.let { p -> p.getAsJsonObject("data") ?: p } ?: return
            val type = payload.get("type")?.asString
            if (type != "INSERT") return
            val record = payload.getAsJsonObject("record") ?: return
            val roomId = record.get("room_id")?.asString ?: return
            onMessageInsert(roomId)
        } catch (_: Exception) {
        }
    }

    private companion object {
        const val RECONNECT_MS = 3_000L
    }
}
