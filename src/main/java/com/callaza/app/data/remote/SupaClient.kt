/*
 * Wraps the backend's REST, auth and storage endpoints in blocking OkHttp calls that return raw
 * JSON text or small parsed values. Most data methods build requests through req, which adds the
 * apikey header, a bearer token read from authStore and an optional Prefer header; the auth and
 * storage methods build theirs by hand. Every request then goes through call, which turns any
 * non-2xx reply into SupaException. signIn, signUp (when a session comes back) and refresh write
 * tokens into authStore, and req reads them back, so authed methods throw NotLoggedInException
 * until one of those has succeeded. Callers decode most returned text with parseList.
 */
package com.callaza.app.data.remote

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Thin Supabase REST + Auth client. */
class SupaClient(private val authStore: AuthStore) {
    /**
     * One Gson instance serves every request body and every response parse.
     */
    private val gson = Gson()
    /**
     * Media type given to every JSON request body.
     */
    private val json = "application/json".toMediaType()
    /**
     * One client is shared by all calls: connects may take up to 15 s, and reads and writes up to
     * 20 s each.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private fun req(
        method: String,
        path: String,
        body: String? = null,
        authed: Boolean = true,
        prefer: String? = null
    ): Request {
        val b = Request.Builder()
            .url("$URL$path")
            .header("apikey", KEY)
        // Authed requests fail here, before any network traffic, when authStore holds no access
        // token.
        if (authed) {
            val token = authStore.accessToken() ?: throw NotLoggedInException()
            b.header("Authorization", "Bearer $token")
        }
        // "resolution=merge-duplicates" turns a POST into an insert-or-update, and
        // "return=representation" makes the server send back the written rows.
        prefer?.let { b.header("Prefer", it) }
        // A null body is sent as an empty JSON body for POST and PATCH, and GET and DELETE ignore
        // body; any other method string leaves the builder's default, GET.
        when (method) {
            "GET" -> b.get()
            "POST" -> b.post((body ?: "").toRequestBody(json))
            "PATCH" -> b.patch((body ?: "").toRequestBody(json))
            "DELETE" -> b.delete()
        }
        return b.build()
    }

    /**
     * The body is read in full before the status check, so errors carry up to 300 characters of
     * the server's reply; use closes the response on both paths, and an absent body reads as "".
     */
    private fun call(request: Request): String {
        http.newCall(request).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw SupaException(resp.code, text.take(300))
            return text
        }
    }

    // ---------- Auth ----------
    /** Returns (userId, needsConfirm). If confirm required, no session yet. */
    fun signUp(email: String, password: String, displayName: String): Pair<String, Boolean> {
        val payload = mapOf(
            "email" to email,
            "password" to password,
            "data" to mapOf("display_name" to displayName)
        )
        // Built by hand without a bearer token, since no session exists yet at signup.
        val r = Request.Builder()
            .url("$URL/auth/v1/signup")
            .header("apikey", KEY)
            .post(gson.toJson(payload).toRequestBody(json)).build()
        val text = call(r)
        val resp = gson.fromJson(text, JsonObject::class.java)
        // A reply without a user object throws with code 0, because the HTTP call itself
        // succeeded.
        val user = resp.getAsJsonObject("user") ?: throw SupaException(0, "No user in signup response")
        val id = user["id"].asString
        val session = resp.getAsJsonObject("session")
        // A session in the reply means the account is usable at once, so its tokens are stored and
        // needsConfirm is false; with no session nothing is stored and the caller gets (id, true).
        return if (session != null) {
            val access = session["access_token"].asString
            val refresh = session["refresh_token"].asString
            authStore.save(access, refresh, id)
            Pair(id, false)
        } else Pair(id, true)
    }

    /** Email/password sign-in. Throws SupaException(400, msg) when the response carries an error. */
    fun signIn(email: String, password: String): String {
        val payload = mapOf("email" to email, "password" to password)
        val r = Request.Builder()
            .url("$URL/auth/v1/token?grant_type=password")
            .header("apikey", KEY)
            .post(gson.toJson(payload).toRequestBody(json)).build()
        val text = call(r)
        val resp = gson.fromJson(text, JsonObject::class.java)
        // call has already thrown on non-2xx, so this only catches a 2xx body that still carries
        // an "error" key.
        if (resp.has("error")) throw SupaException(400, resp["msg"]?.asString ?: "Login failed")
        val access = resp["access_token"].asString
        val refresh = resp["refresh_token"].asString
        val uid = resp.getAsJsonObject("user")["id"].asString
        authStore.save(access, refresh, uid)
        // Returns the id read back from authStore after save rather than uid itself.
        return authStore.userId()!!
    }

    /**
     * Returns false when no refresh token is stored or on any failure, whether network, HTTP
     * status or missing field. save runs only after all three values have been read, so a failed
     * refresh leaves the old tokens in place.
     */
    fun refresh(): Boolean {
        val rt = authStore.refreshToken() ?: return false
        return try {
            val payload = mapOf("refresh_token" to rt)
            val r = Request.Builder()
                .url("$URL/auth/v1/token?grant_type=refresh_token")
                .header("apikey", KEY)
                .post(gson.toJson(payload).toRequestBody(json)).build()
            val resp = gson.fromJson(call(r), JsonObject::class.java)
            authStore.save(
                resp["access_token"].asString,
                resp["refresh_token"].asString,
                resp.getAsJsonObject("user")["id"].asString
            )
            true
        } catch (e: Exception) { false }
    }

    /**
     * Only clears local tokens; no request reaches the server.
     */
    fun signOut() = authStore.clear()

    // ---------- Tokens ----------
    /** Calls RPC check_token_validity(p_code); true when the response is `true`. */
    fun checkToken(code: String): Boolean {
        // authed = false, so a code can be checked before anyone is logged in.
        val r = req("POST", "/rest/v1/rpc/check_token_validity",
            gson.toJson(mapOf("p_code" to code)), authed = false)
        // Only a trimmed body of exactly "true" counts; "false", "null" or anything else gives
        // false.
        return call(r).trim() == "true"
    }

    /** Calls RPC redeem_token(p_code); throws SupaException when the result starts with "ERR". */
    fun redeemToken(code: String): String {
        val r = req("POST", "/rest/v1/rpc/redeem_token",
            gson.toJson(mapOf("p_code" to code)))
        val out = call(r).trim()
        // For example "ERR:expired" throws with message "expired", while a bare "ERR" has no
        // "ERR:" prefix to strip and keeps "ERR" as its message.
        if (out.startsWith("ERR")) throw SupaException(400, out.removePrefix("ERR:"))
        return out
    }

    // ---------- Profiles ----------
    fun getProfile(userId: String): JsonObject? {
        // The request still runs, so HTTP failures and NotLoggedInException surface here as in the
        // other authed calls.
        val txt = call(req("GET", "/rest/v1/profiles?id=eq.$userId&select=id,display_name,avatar_url"))
        gson.fromJson(txt, JsonObject::class.java)
        return null // always null; use getProfileRaw + parseList
    }
    /**
     * Returns a JSON array as text, with at most one row for an id filter.
     */
    fun getProfileRaw(userId: String) = call(req("GET", "/rest/v1/profiles?id=eq.$userId&select=id,display_name,avatar_url"))
    fun upsertProfile(userId: String, displayName: String) {
        // Only id and display_name are sent, so a merge-duplicates upsert leaves the row's other
        // columns as they were.
        val p = mapOf("id" to userId, "display_name" to displayName)
        call(req("POST", "/rest/v1/profiles", gson.toJson(p),
            prefer = "resolution=merge-duplicates"))
    }

    // ---------- Rooms & membership ----------
    fun getMyRooms() =
        call(req("GET", "/rest/v1/rooms?select=id,name,description,is_private,is_dm,created_by,last_activity_at&order=last_activity_at.desc"))
    /**
     * Each row carries only room_id.
     */
    fun getMyMemberships(userId: String) =
        call(req("GET", "/rest/v1/room_members?user_id=eq.$userId&select=room_id"))
    fun getRoomMembers(roomId: String) =
        call(req("GET", "/rest/v1/room_members?room_id=eq.$roomId&select=user_id"))
    /**
     * Returns at most 500 rows, sorted by name.
     */
    fun getAllProfiles() =
        call(req("GET", "/rest/v1/profiles?select=id,display_name,avatar_url,bio,custom_status&order=display_name.asc&limit=500"))
    fun getFullProfile(userId: String) =
        call(req("GET", "/rest/v1/profiles?id=eq.$userId&select=id,display_name,avatar_url,bio,custom_status"))

    // ---------- Typing ----------
    fun sendTyping(roomId: String, userId: String) {
        // updated_at comes from this device's clock, and getTyping compares it against the
        // reader's clock.
        val p = mapOf("room_id" to roomId, "user_id" to userId,
            "updated_at" to java.time.Instant.now().toString())
        call(req("POST", "/rest/v1/typing_status", gson.toJson(p),
            prefer = "resolution=merge-duplicates"))
    }
    fun getTyping(roomId: String, excludeUserId: String): String {
        // A 5-second window: at 12:00:10 only rows stamped after 12:00:05 by users other than
        // excludeUserId come back.
        val since = java.time.Instant.now().minusSeconds(5).toString()
        return call(req("GET",
            "/rest/v1/typing_status?room_id=eq.$roomId&user_id=neq.$excludeUserId&updated_at=gt.$since&select=user_id,updated_at"))
    }

    // ---------- Messages ----------
    fun getMessages(roomId: String, since: String? = null): String {
        // With no cursor this returns the newest 100 messages newest-first; with since it returns
        // up to 200 newer messages oldest-first, so callers must handle the two orders
        // differently.
        val q = if (since != null)
            "/rest/v1/messages?room_id=eq.$roomId&created_at=gt.$since&select=id,room_id,user_id,body,type,created_at,attachment_url,attachment_meta&order=created_at.asc&limit=200"
        else
            "/rest/v1/messages?room_id=eq.$roomId&select=id,room_id,user_id,body,type,created_at,attachment_url,attachment_meta&order=created_at.desc&limit=100"
        return call(req("GET", q))
    }
    fun sendMessage(roomId: String, userId: String, body: String): String {
        val p = mapOf(
            "room_id" to roomId, "user_id" to userId, "body" to body, "type" to "text"
        )
        // The reply is an array holding the inserted row, including its server-assigned id and
        // created_at.
        return call(req("POST", "/rest/v1/messages", gson.toJson(p),
            prefer = "return=representation"))
    }

    // --- Storage: upload attachment to "chat-attachments" bucket ---
    // Route: POST /storage/v1/object/chat-attachments/{path}  with raw bytes.
    // Returns the stored object path.
    fun uploadAttachment(userId: String, roomId: String, bytes: ByteArray,
                         contentType: String, filename: String): String {
        // Every character outside letters, digits, dot, underscore and dash becomes "_", so "my
        // photo (1).jpg" becomes "my_photo__1_.jpg", and the result is cut to 120 characters.
        val safe = filename.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)
        // The random UUID keeps repeated uploads of one filename from clashing under the same
        // userId/roomId folder.
        val path = "$userId/$roomId/${java.util.UUID.randomUUID()}-$safe"
        val body = bytes.toRequestBody(contentType.toMediaType())
        // Built by hand because the body is raw bytes with the caller's content type; x-upsert
        // lets an upload replace an object already at this path.
        val r = Request.Builder()
            .url("$URL/storage/v1/object/chat-attachments/$path")
            .header("apikey", KEY)
            .header("Authorization", "Bearer ${authStore.accessToken() ?: throw NotLoggedInException()}")
            .header("x-upsert", "true")
            .post(body)
            .build()
        // The server's reply is discarded; the bucket-relative path is what sendImageMessage and
        // getSignedUrl expect.
        call(r)
        return path
    }

    // --- Send an image message referencing a previously-uploaded attachment ---
    fun sendImageMessage(
        roomId: String,
        userId: String,
        attachmentPath: String,
        name: String,
        size: Long,
        mime: String,
        caption: String? // optional text caption
    ): String {
        // A null caption is stored as an empty body, and Gson writes attachment_meta as a nested
        // JSON object.
        val p = mapOf(
            "room_id" to roomId,
            "user_id" to userId,
            "body" to (caption ?: ""),
            "type" to "image",
            "attachment_url" to attachmentPath,
            "attachment_meta" to mapOf("name" to name, "size" to size, "mime" to mime)
        )
        return call(req("POST", "/rest/v1/messages", gson.toJson(p),
            prefer = "return=representation"))
    }

    // --- Send an audio message ---
    fun sendAudioMessage(
        roomId: String,
        userId: String,
        attachmentPath: String,
        name: String,
        size: Long,
        mime: String,
        durationSec: Int
    ): String {
        // Same row shape as an image message, with no caption and the length in seconds under
        // attachment_meta.duration.
        val p = mapOf(
            "room_id" to roomId,
            "user_id" to userId,
            "body" to "",
            "type" to "audio",
            "attachment_url" to attachmentPath,
            "attachment_meta" to mapOf("name" to name, "size" to size, "mime" to mime, "duration" to durationSec)
        )
        return call(req("POST", "/rest/v1/messages", gson.toJson(p),
            prefer = "return=representation"))
    }

    fun createRoom(name: String, isPrivate: Boolean, userId: String): String {
        val p = mapOf("name" to name, "is_private" to isPrivate, "created_by" to userId)
        return call(req("POST", "/rest/v1/rooms", gson.toJson(p),
            prefer = "return=representation"))
    }
    /**
     * The caller supplies the entire JSON body, including any DM-specific fields.
     */
    fun createDmRaw(jsonPayload: String) =
        call(req("POST", "/rest/v1/rooms", jsonPayload, prefer = "return=representation"))
    /**
     * Any failure, a missing room or a missing flag all return false, so an error cannot be told
     * apart from a non-DM room.
     */
    fun isDmRoom(roomId: String): Boolean {
        return try {
            val txt = call(req("GET", "/rest/v1/rooms?id=eq.$roomId&select=is_dm&limit=1"))
            parseList(txt).firstOrNull()?.get("is_dm")?.asBoolean == true
        } catch (_: Exception) { false }
    }
    fun addMember(roomId: String, userId: String) {
        val p = mapOf("room_id" to roomId, "user_id" to userId)
        // With no Prefer header this is a plain insert, and any server rejection surfaces as
        // SupaException from call.
        call(req("POST", "/rest/v1/room_members", gson.toJson(p)))
    }
    /** Looks up a user id via RPC lookup_user_by_email(p_email).
     *  Returns null when the result is empty, "null" or the call fails. */
    fun getUserIdByEmail(email: String): String? {
        return try {
            val txt = call(req("POST", "/rest/v1/rpc/lookup_user_by_email",
                gson.toJson(mapOf("p_email" to email))))
            val out = txt.trim()
            // The trimmed text is returned as is, with no JSON decoding.
            if (out.isEmpty() || out == "null") null else out
        } catch (_: Exception) { null }
    }

    // --- Message reactions ---
    // Toggle: if reaction exists, delete it; otherwise insert.
    fun toggleReaction(messageId: String, userId: String, emoji: String): String {
        // Check if exists
        val existing = try {
            // Only the emoji is URL-encoded. A failed lookup becomes "[]", so the method goes on
            // to insert as if no reaction existed.
            call(req("GET", "/rest/v1/message_reactions?message_id=eq.$messageId&user_id=eq.$userId&emoji=eq.${java.net.URLEncoder.encode(emoji, "UTF-8")}&select=id&limit=1"))
        } catch (_: Exception) { "[]" }
        val rid = parseList(existing).firstOrNull()?.get("id")?.asString
        if (rid != null) {
            call(req("DELETE", "/rest/v1/message_reactions?id=eq.$rid"))
            // Returns "off" when a reaction was removed and "" when one was added.
            return "off"
        }
        val p = mapOf("message_id" to messageId, "user_id" to userId, "emoji" to emoji)
        call(req("POST", "/rest/v1/message_reactions", gson.toJson(p)))
        return ""
    }
    // Fetch all reactions for a list of messages
    fun getReactions(messageIds: List<String>): String {
        // An empty list returns "[]" without a request; otherwise ["a","b"] becomes the filter
        // in.(a,b).
        if (messageIds.isEmpty()) return "[]"
        val ids = messageIds.joinToString(",")
        return call(req("GET", "/rest/v1/message_reactions?message_id=in.($ids)&select=message_id,emoji,user_id"))
    }

    // --- Delete message ---
    fun deleteMessage(messageId: String) {
        call(req("DELETE", "/rest/v1/messages?id=eq.$messageId"))
    }

    // --- Read receipts ---
    fun markRead(roomId: String, userId: String) {
        // Upserted per room and user, so each mark overwrites last_read_at with this device's
        // current time.
        val p = mapOf("room_id" to roomId, "user_id" to userId,
            "last_read_at" to java.time.Instant.now().toString())
        call(req("POST", "/rest/v1/read_receipts", gson.toJson(p),
            prefer = "resolution=merge-duplicates"))
    }
    // Returns read-receipt rows for a room.
    fun getReadReceipts(roomId: String): String {
        return call(req("GET", "/rest/v1/read_receipts?room_id=eq.$roomId&select=user_id,last_read_at"))
    }

    // --- Profile: display name ---
    fun updateDisplayName(userId: String, name: String) {
        val p = mapOf("display_name" to name)
        // Only display_name is sent, so other profile columns stay unchanged.
        call(req("PATCH", "/rest/v1/profiles?id=eq.$userId", gson.toJson(p)))
    }

    /**
     * Update profile fields (only the ones you pass; nulls are ignored).
     * avatarPath is the chat-attachments bucket path returned by uploadAvatar().
     */
    fun updateProfileFull(
        userId: String,
        displayName: String,
        bio: String?,
        customStatus: String?,
        avatarPath: String?
    ) {
        // Gson leaves null map values out by default, so a null bio or status is omitted and keeps
        // its stored value; display_name is always sent.
        val payload = mutableMapOf<String, String?>()
        payload["display_name"] = displayName
        payload["bio"] = bio
        payload["custom_status"] = customStatus
        if (avatarPath != null) payload["avatar_url"] = avatarPath
        call(req("PATCH", "/rest/v1/profiles?id=eq.$userId", gson.toJson(payload)))
    }

    /**
     * Upload a profile avatar to the chat-attachments bucket.
     * Returns the bucket path (NOT a URL) to be passed to updateProfileFull
     * and getSignedUrl() for display.
     */
    fun uploadAvatar(userId: String, bytes: ByteArray, contentType: String, ext: String): String {
        // Checked before any request: 5 * 1024 * 1024 = 5,242,880 bytes at most, and the content
        // type must begin with "image/".
        if (bytes.size > 5 * 1024 * 1024) throw SupaException(413, "Avatar must be under 5 MB.")
        if (!contentType.startsWith("image/")) throw SupaException(400, "Please choose an image file.")
        // The file name is a fresh UUID plus ext, so each avatar upload lands on a new path.
        val path = "$userId/profile/${java.util.UUID.randomUUID()}.$ext"
        val body = bytes.toRequestBody(contentType.toMediaType())
        val r = Request.Builder()
            .url("$URL/storage/v1/object/chat-attachments/$path")
            .header("apikey", KEY)
            .header("Authorization", "Bearer ${authStore.accessToken() ?: throw NotLoggedInException()}")
            .header("x-upsert", "true")
            .post(body)
            .build()
        call(r)
        return path
    }

    /**
     * Create a signed URL for a bucket path. expiresIn is in seconds.
     *   POST /storage/v1/object/sign/chat-attachments/{path}
     * Returns URL followed by the relative signedURL, or null on failure.
     */
    fun getSignedUrl(path: String, expiresIn: Long = 31_536_000): String? {
        // The default 31,536,000 seconds is 365 days. Any failure, or a reply without signedURL,
        // yields null.
        return try {
            val payload = gson.toJson(mapOf("expiresIn" to expiresIn))
            val r = req(
                "POST",
                "/storage/v1/object/sign/chat-attachments/$path",
                body = payload
            )
            val txt = call(r)
            val obj = gson.fromJson(txt, JsonObject::class.java)
            val relative = obj.get("signedURL")?.asString
            // The server returns a path relative to the storage API, so URL is prepended to make
            // it absolute.
            relative?.let { "$URL$it" }
        } catch (_: Exception) { null }
    }

    /**
     * Expects JSON array text such as the REST endpoints above return; each element is kept as a
     * JsonObject.
     */
    fun parseList(text: String): List<JsonObject> =
        gson.fromJson(text, object : TypeToken<List<JsonObject>>() {}.type)

    /**
     * URL and KEY are read each time a request is built, so reassigning them affects only later
     * requests.
     */
    companion object {
        // The backend's address and key: the placeholder host unless a run points them elsewhere
        // (the -Dcallaza.url / -Dcallaza.key properties, or these vars themselves).
        var KEY = System.getProperty("callaza.key") ?: "YOUR_SUPABASE_PUBLISHABLE_KEY"
        var URL = System.getProperty("callaza.url") ?: "https://backend.example"
    }
}
