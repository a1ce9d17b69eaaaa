/*
 * Keeps a local Room database as the store the UI observes and copies server JSON rows into it.
 * Each sync method checks connectivity and sign-in, parses rows through api.parseList, maps them
 * to local entities and writes them to the database, and most failures become false, null or an
 * empty result instead of an exception. Outgoing text messages go to a message row and an outbox
 * entry first, and flushOutbox drains the outbox oldest first under a lock. Reactions live only in
 * an in-memory StateFlow, not in Room. Realtime events pass their room id to whatever
 * onRemoteMessage holds at that moment.
 */
package com.callaza.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.gson.Gson
import com.callaza.app.data.local.LocalMessage
import com.callaza.app.data.local.LocalProfile
import com.callaza.app.data.local.LocalRoom
import com.callaza.app.data.local.QueuedMessage
import com.callaza.app.data.local.VibeDatabase
import com.callaza.app.data.remote.AuthStore
import com.callaza.app.data.remote.RealtimeClient
import com.callaza.app.data.remote.SupaClient
import com.callaza.app.ui.notify.MessageNotifier
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Offline-first repository for the Supabase backend.
 *  - Reads come from Room (instantly, works offline)
 *  - sync*() pulls fresh server data into Room when online
 *  - sendMessage() writes to Room + a durable outbox, flushed by flushOutbox()
 */
class VibeRepository(context: Context) {

    /**
     * The application context is kept instead of the passed one, so a repository that outlives an
     * Activity does not hold it. The database, auth store, connectivity checks and notifier all
     * use it.
     */
    internal val appContext = context.applicationContext
    internal val db = VibeDatabase.get(appContext)
    val auth = AuthStore(appContext)
    val api = SupaClient(auth)

    /**
     * The lambda reads onRemoteMessage each time an event arrives, so a listener assigned after
     * construction still gets room ids. While the listener is null, events are dropped.
     */
    private val realtime = RealtimeClient(auth) { roomId ->
        onRemoteMessage?.invoke(roomId)
    }
    /**
     * Receives the room id of each remote message event. It is assigned from outside; nothing here
     * sets it.
     */
    var onRemoteMessage: ((String) -> Unit)? = null
    /**
     * notifyIfNeeded compares against this. When it is null no room counts as open, so every room
     * can notify.
     */
    var currentOpenRoom: String? = null
    /**
     * Connects only if a network with internet capability is present when this is called. When
     * offline this does nothing and does not retry later.
     */
    fun startRealtime() { if (isOnline()) realtime.connect() }
    fun stopRealtime() { realtime.disconnect() }

    fun getUserId(): String? = auth.userId()
    // A property beside getUserId(), so its JVM getter takes another name.
    @get:JvmName("currentUserId") val userId: String? get() = getUserId()

    /**
     * Checks only that the active network reports internet capability, not that the server is
     * reachable. It returns false when there is no active network or its capabilities are unknown.
     * Nearly every remote method checks this first.
     */
    fun isOnline(): Boolean {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ===== Profiles =====
    fun observeProfiles(): Flow<List<LocalProfile>> = db.profileDao().observeProfiles()

    /**
     * Returns true only after rows were fetched and written. Being offline, or any exception such
     * as a row without "id", gives false and leaves the cache untouched. A missing or JSON-null
     * display_name becomes "User".
     */
    suspend fun syncProfiles(): Boolean = withContext(Dispatchers.IO) {
        if (!isOnline()) return@withContext false
        return@withContext try {
            val rows = api.parseList(api.getAllProfiles()).map {
                LocalProfile(
                    id = it.get("id").asString,
                    displayName = it.get("display_name")?.takeUnless { n -> n.isJsonNull }?.asString ?: "User",
                    avatarUrl = it.get("avatar_url")?.takeUnless { n -> n.isJsonNull }?.asString,
                    bio = it.get("bio")?.takeUnless { n -> n.isJsonNull }?.asString,
                    customStatus = it.get("custom_status")?.takeUnless { n -> n.isJsonNull }?.asString
                )
            }
            // Nothing here deletes cached profiles that are absent from the server response.
            db.profileDao().upsertProfiles(rows); true
        } catch (e: Exception) { false }
    }

    /**
     * Reads only the local cache, so a user not yet synced shows as "Member".
     */
    suspend fun displayNameOf(userId: String): String = withContext(Dispatchers.IO) {
        db.profileDao().getDisplayName(userId) ?: "Member"
    }

    // ===== Rooms =====
    fun observeRooms(): Flow<List<LocalRoom>> = db.roomDao().observeRooms()

    /**
     * Returns true on success, and also when the user has no memberships. Returns false when
     * offline, signed out, or when any step throws.
     */
    suspend fun syncRooms(): Boolean = withContext(Dispatchers.IO) {
        if (!isOnline()) return@withContext false
        return@withContext try {
            val uid = getUserId() ?: return@withContext false
            // only rooms I'm a member of
            val memberRows = api.parseList(api.getMyMemberships(uid))
            // Membership rows without room_id are skipped. The set later filters getMyRooms(), so
            // a room the user is not a member of is never cached.
            val myRoomIds = memberRows.mapNotNull { it.get("room_id")?.asString }.toSet()
            // Returning here means a user with no rooms gets no profile refresh from this path,
            // and cached rooms are left as they are.
            if (myRoomIds.isEmpty()) return@withContext true

            // keep profiles fresh for DM name resolution
            syncProfiles()

            // A room already cached keeps its preview and unread count through the sync.
            val stored = db.roomDao().observeRooms().first().associateBy { it.id }
            val rooms = api.parseList(api.getMyRooms())
                .filter { it.get("id")?.asString in myRoomIds }
                .map {
                    val roomId = it.get("id").asString
                    // is_dm, name and is_private are read without null checks. A missing or
                    // JSON-null value throws, and then the whole sync returns false with nothing
                    // written.
                    val isDm = it.get("is_dm").asBoolean
                    // DM rooms carry a generic name; resolve it to the other person, falling back to the raw name
                    val rawName = it.get("name").asString
                    val displayName = if (isDm) {
                        try {
                            val members = api.parseList(api.getRoomMembers(roomId))
                                .mapNotNull { m -> m.get("user_id")?.asString }
                            val otherId = members.firstOrNull { m -> m != uid }
                            if (otherId != null) db.profileDao().getDisplayName(otherId) ?: rawName else rawName
                        } catch (e: Exception) { rawName }
                    } else rawName
                    // lastMessageAt comes from the server's last_activity_at, and a null or
                    // unparseable value gives 0L. The preview and unread count come from the
                    // stored snapshot, and a new room starts at 0 unread.
                    LocalRoom(
                        id = roomId,
                        name = displayName,
                        description = it.get("description")?.takeUnless { d -> d.isJsonNull }?.asString,
                        isPrivate = it.get("is_private").asBoolean,
                        isDm = isDm,
                        lastMessagePreview = stored[roomId]?.lastMessagePreview,
                        lastMessageAt = it.get("last_activity_at")?.takeUnless { d -> d.isJsonNull }?.asString
                            ?.let { s -> runCatching { Instant.parse(s).toEpochMilli() }.getOrNull() } ?: 0L,
                        unreadCount = stored[roomId]?.unreadCount ?: 0
                    )
                }
            // Rooms the user has left are not removed by this write.
            db.roomDao().upsertRooms(rooms)
            true
        } catch (e: Exception) { false }
    }

    /** Find an existing DM with this peer, or create one. Returns the room id. */
    suspend fun getOrCreateDm(otherUserId: String): String? = withContext(Dispatchers.IO) {
        // Returns null when signed out, offline, on any exception, or when the create call returns
        // no row.
        val uid = getUserId() ?: return@withContext null
        try {
            if (!isOnline()) return@withContext null
            // existing DM with this exact peer?
            val memberships = api.parseList(api.getMyMemberships(uid))
                .mapNotNull { it.get("room_id")?.asString }
            // Checks every membership one request at a time, so N rooms cost at least N member
            // requests before a new room is created.
            for (roomId in memberships) {
                val members = api.parseList(api.getRoomMembers(roomId))
                    .mapNotNull { it.get("user_id")?.asString }.toSet()
                // Uses exact set equality, so a group that contains both users does not match. If
                // otherUserId equals uid the target set is just {uid}, and only a DM room with me
                // alone matches.
                if (members == setOf(uid, otherUserId) && api.isDmRoom(roomId)) {
                    return@withContext roomId
                }
            }
            // create a dedicated DM room
            val payload = gsonPayload(mapOf(
                "name" to "dm", "is_dm" to true, "is_private" to true, "created_by" to uid
            ))
            val created = api.parseList(api.createDmRaw(payload)).firstOrNull()
                ?: return@withContext null
            val roomId = created.get("id").asString
            // The creator is added first, then the peer. If either call throws, the local cache
            // write is skipped and the result is null.
            api.addMember(roomId, uid); api.addMember(roomId, otherUserId)
            // cache the new room locally
            val name = db.profileDao().getDisplayName(otherUserId) ?: "Chat"
            db.roomDao().upsertRoom(
                LocalRoom(roomId, name, null, true, true, null, System.currentTimeMillis())
            )
            roomId
        } catch (e: Exception) { null }
    }

    /**
     * Creates a new Gson on each call. A map of String and Boolean values serializes to a flat
     * JSON object.
     */
    private fun gsonPayload(map: Map<String, Any>): String = Gson().toJson(map)

    /**
     * Returns true only after the room row, the creator's membership and the local cache entry all
     * exist. Returns false when offline, signed out or on an exception.
     */
    suspend fun createPrivateRoom(name: String, memberEmails: List<String>): Boolean =
        withContext(Dispatchers.IO) {
            if (!isOnline()) return@withContext false
            val uid = getUserId() ?: return@withContext false
            return@withContext try {
                val rows = api.parseList(api.createRoom(name, isPrivate = true, userId = uid))
                val room = rows.firstOrNull() ?: return@withContext false
                val roomId = room.get("id").asString
                api.addMember(roomId, uid)
                // memberEmails is not used yet; only the creator is added
                db.roomDao().upsertRoom(LocalRoom(roomId, name, null, true, false, null, System.currentTimeMillis()))
                true
            } catch (e: Exception) { false }
        }

    // ===== Messages =====
    fun observeMessages(roomId: String): Flow<List<LocalMessage>> =
        db.messageDao().observeMessages(roomId)

    /**
     * Returns true after the fetched messages are written and the outbox flush has run, even if
     * the flush sent nothing.
     */
    suspend fun syncMessages(roomId: String): Boolean = withContext(Dispatchers.IO) {
        if (!isOnline()) return@withContext false
        return@withContext try {
            // user_id is read without a null check, so a row missing it fails the whole sync. A
            // missing or bad created_at becomes 0L. Rows with a blank body and no attachment URL
            // are dropped by the filter after the map.
            val rows = api.parseList(api.getMessages(roomId)).map { obj ->
                val senderId = obj.get("user_id").asString
                // resolve the sender's display name from the local profile cache
                val resolvedName = db.profileDao().getDisplayName(senderId) ?: "Member"
                LocalMessage(
                    id = obj.get("id").asString,
                    roomId = roomId,
                    userId = senderId,
                    senderName = resolvedName,
                    body = obj.get("body")?.takeUnless { it.isJsonNull }?.asString,
                    type = obj.get("type")?.asString ?: "text",
                    createdAt = runCatching { Instant.parse(obj.get("created_at").asString).toEpochMilli() }.getOrNull() ?: 0L,
                    attachmentUrl = obj.get("attachment_url")?.takeUnless { it.isJsonNull }?.asString,
                    attachmentMeta = obj.get("attachment_meta")?.takeUnless { it.isJsonNull }?.toString()
                )
            }.filter { !it.body.isNullOrBlank() || it.attachmentUrl != null }
            if (rows.isNotEmpty()) {
                db.messageDao().insertNewMessages(rows)
                // update room preview from the newest message
                rows.maxByOrNull { it.createdAt }?.let { last ->
                    val preview = when {
                        // A body wins over the type. For example, a captioned image previews its
                        // caption, and a 100-character body is cut to its first 60 characters.
                        !last.body.isNullOrBlank() -> last.body.take(60)
                        last.type == "image" -> "📷 Photo"
                        last.type == "audio" -> "🎤 Voice message"
                        last.attachmentUrl != null -> "📎 Attachment"
                        else -> ""
                    }
                    db.roomDao().updatePreview(roomId, preview, last.createdAt)
                }
            }
            // This runs inside the try, so an exception escaping flushOutbox turns an otherwise
            // successful sync into false.
            flushOutbox()   // also try to send anything queued
            true
        } catch (e: Exception) { false }
    }

    // ===== Outbox / optimistic send =====
    /** Optimistic send: write locally first, then try to flush. */
    suspend fun sendMessage(roomId: String, body: String) {
        // When signed out, this returns silently and stores nothing.
        val uid = getUserId() ?: return
        // The "local-" id is stored in both the message row and the outbox entry. That lets
        // flushOutbox pass it together with the server id to markSent.
        val localId = "local-" + UUID.randomUUID()
        val now = System.currentTimeMillis()
        // The message row, outbox entry and preview are written before any network attempt. So the
        // message shows at once, and the queued entry stays in the database while offline.
        withContext(Dispatchers.IO) {
            db.messageDao().insertMessage(
                LocalMessage(localId, roomId, uid, authDisplayName(), body, "text", now, "pending")
            )
            db.outboxDao().enqueue(QueuedMessage(localId, roomId, body, now))
            db.roomDao().updatePreview(roomId, body.take(60), now)
        }
        // try to send right away
        withContext(Dispatchers.IO) { flushOutbox() }
    }

    // One flush at a time: two at once would both peek the oldest entry and post it twice.
    private val flushLock = Mutex()

    /** Try to flush queued messages in order. */
    suspend fun flushOutbox(): Int = flushLock.withLock { withContext(Dispatchers.IO) {
        if (!isOnline()) return@withContext 0
        val uid = getUserId() ?: return@withContext 0
        var sent = 0
        while (true) {
            val next = db.outboxDao().peekOldest() ?: break
            try {
                val row = api.parseList(api.sendMessage(next.roomId, uid, next.body)).firstOrNull()
                // A response with no row or no id is treated as a failure: the loop stops and the
                // entry stays queued.
                val serverId = row?.get("id")?.asString ?: break
                db.messageDao().markSent(next.localId, serverId)
                // Removing the entry is what makes peekOldest return the next one on the following
                // pass.
                db.outboxDao().remove(next.localId)
                sent++
            } catch (e: Exception) {
                break // stop on first failure; retry on next sync
            }
            // This pause happens while flushLock is held. Five queued messages take about 6 s, and
            // any other flush call waits that long.
            delay(1200)
        }
        sent
    } }

    /**
     * Counts outbox entries that have not been sent yet.
     */
    suspend fun queuedCount(): Int = withContext(Dispatchers.IO) { db.outboxDao().count() }

    /**
     * Messages written locally by this repository carry this fixed name instead of the user's
     * profile name.
     */
    private fun authDisplayName(): String =
        // local placeholder name
        "You"

    // ===== Unread / read tracking =====
    suspend fun markRoomRead(roomId: String): Unit = withContext(Dispatchers.IO) {
        db.roomDao().clearUnread(roomId)
        // also mark on the server
        if (isOnline()) {
            val uid = getUserId() ?: return@withContext
            runCatching { api.markRead(roomId, uid) }
        }
    }
    /** Increments the room's unread count. */
    suspend fun bumpUnreadIfNeeded(roomId: String): Unit = withContext(Dispatchers.IO) {
        // No condition is checked here; every call increments the count.
        db.roomDao().bumpUnread(roomId)
    }

    // ===== Reactions =====
    private val _reactions = MutableStateFlow<Map<String, List<Reaction>>>(emptyMap())
    /**
     * Keyed by message id and held only in memory, so it is empty after a restart until
     * syncReactions runs.
     */
    fun observeReactions(): Flow<Map<String, List<Reaction>>> = _reactions

    /**
     * Replaces the whole map with this room's reactions only, so reactions loaded for another room
     * are dropped.
     */
    suspend fun syncReactions(roomId: String): Unit = withContext(Dispatchers.IO) {
        if (!isOnline()) return@withContext
        try {
            // With no cached messages there is nothing to query, and the current map is kept.
            val ids = db.messageDao().idsForRoom(roomId)
            if (ids.isEmpty()) return@withContext
            val rows = api.parseList(api.getReactions(ids))
            val map = LinkedHashMap<String, MutableList<Reaction>>()
            for (row in rows) {
                // A row missing message_id, emoji or user_id is skipped instead of failing the
                // sync.
                val mid = row.get("message_id")?.asString ?: continue
                val emoji = row.get("emoji")?.asString ?: continue
                val userId = row.get("user_id")?.asString ?: continue
                map.getOrPut(mid) { mutableListOf() }.add(Reaction(emoji, userId))
            }
            _reactions.value = map
        } catch (e: Exception) { /* keep last known */ }
    }

    /** Toggle and update the reaction cache immediately so the UI reacts instantly. */
    suspend fun toggleReaction(messageId: String, emoji: String): Boolean = withContext(Dispatchers.IO) {
        val uid = getUserId() ?: return@withContext false
        if (!isOnline()) return@withContext false
        return@withContext try {
            // The server toggle runs first. The local cache changes only if that call did not
            // throw.
            api.toggleReaction(messageId, uid, emoji)
            // A new map is assigned instead of mutating the current one. StateFlow emits only when
            // the assigned value differs from the old one.
            val current = _reactions.value.toMutableMap()
            val list = (current[messageId] ?: emptyList()).toMutableList()
            val idx = list.indexOfFirst { it.emoji == emoji && it.userId == uid }
            if (idx >= 0) list.removeAt(idx) else list.add(Reaction(emoji, uid))
            current[messageId] = list
            _reactions.value = current
            true
        } catch (e: Throwable) { false }
    }

    // ===== Delete =====

    suspend fun deleteMessage(messageId: String): Boolean = withContext(Dispatchers.IO) {
        if (!isOnline()) return@withContext false
        return@withContext try {
            // The local row is deleted only after the server call returns without throwing. When
            // offline, nothing is deleted.
            api.deleteMessage(messageId); db.messageDao().deleteById(messageId); true
        } catch (e: Throwable) { false }
    }

    // ===== Read receipts =====
    /** Returns userId -> last_read_at millis for everyone who's read this room. */
    suspend fun fetchReadReceipts(roomId: String): Map<String, Long> = withContext(Dispatchers.IO) {
        if (!isOnline()) return@withContext emptyMap()
        return@withContext try {
            // Rows without user_id or last_read_at are skipped, and an unparseable timestamp
            // becomes 0L. If a user id appears twice, toMap keeps the last one.
            api.parseList(api.getReadReceipts(roomId)).mapNotNull { obj ->
                val uid = obj.get("user_id")?.asString ?: return@mapNotNull null
                val at = obj.get("last_read_at")?.asString ?: return@mapNotNull null
                uid to (runCatching { Instant.parse(at).toEpochMilli() }.getOrDefault(0L))
            }.toMap()
        } catch (e: Exception) { emptyMap() }
    }

    // ===== Profile =====
    suspend fun updateDisplayName(name: String): Boolean = withContext(Dispatchers.IO) {
        val uid = getUserId() ?: return@withContext false
        if (!isOnline()) return@withContext false
        return@withContext try {
            // The server update runs first. When no local profile exists, a minimal one is created
            // before the name is applied.
            api.updateDisplayName(uid, name)
            val existing = db.profileDao().getProfile(uid)
            val updated = (existing ?: LocalProfile(uid, name, null)).copy(displayName = name)
            db.profileDao().upsert(updated)
            true
        } catch (e: Throwable) { false }
    }
    /**
     * Reads only the local cache and does no network call.
     */
    suspend fun getMyProfile(): LocalProfile? = withContext(Dispatchers.IO) {
        val uid = getUserId() ?: return@withContext null
        db.profileDao().getProfile(uid)
    }

    // Read and written from several IO threads at once.
    internal val signedUrlCache = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Resolve an avatar_url/attachment path to a signed URL, cached per path. */
    suspend fun avatarUrlFor(path: String): String = withContext(Dispatchers.IO) {
        // A cache hit skips the network. A null from getSignedUrl is not cached and yields "", so
        // the next call tries again.
        signedUrlCache[path] ?: api.getSignedUrl(path)?.also { signedUrlCache[path] = it }.orEmpty()
    }
    /** Same as avatarUrlFor but for chat attachments. */
    suspend fun attachmentUrlFor(path: String): String? = avatarUrlFor(path as String?)

    /** Upload new avatar bytes (if provided) and save the full profile. */
    suspend fun saveFullProfile(
        displayName: String,
        bio: String?,
        customStatus: String?,
        avatarBytes: ByteArray?,
        avatarMime: String?,
        avatarExt: String?
    ): Boolean = withContext(Dispatchers.IO) {
        // Returns false when signed out, offline, or if any step (upload, server update, local
        // write) throws.
        val uid = getUserId() ?: return@withContext false
        if (!isOnline()) return@withContext false
        return@withContext try {
            var avatarPath: String? = null
            // The avatar is uploaded only when bytes, mime and extension are all given. Otherwise
            // avatarPath stays null.
            if (avatarBytes != null && avatarMime != null && avatarExt != null) {
                avatarPath = api.uploadAvatar(uid, avatarBytes, avatarMime, avatarExt)
                avatarPath?.let { signedUrlCache.remove(it) }   // avatar changed -> drop stale cached URL
            }
            val name = displayName.trim()
            // Trimmed blanks become null. For example, "  " for the bio is stored as null.
            val bioT = bio?.trim()?.takeIf { it.isNotEmpty() }
            val statusT = customStatus?.trim()?.takeIf { it.isNotEmpty() }
            api.updateProfileFull(uid, name, bioT, statusT, avatarPath)
            // update local cache
            val existing = db.profileDao().getProfile(uid)
            val updated = (existing ?: LocalProfile(uid, name, null)).copy(
                displayName = name,
                avatarUrl = avatarPath ?: (existing?.avatarUrl),
                bio = bioT,
                customStatus = statusT
            )
            db.profileDao().upsert(updated)
            // The result of syncProfiles is ignored, so true is returned even if the refresh
            // fails.
            syncProfiles()  // refresh the profile cache
            true
        } catch (e: Throwable) { false }
    }

    /** Send an image message: upload bytes to storage, then a message row of type 'image'. */
    suspend fun sendImageMessage(roomId: String, bytes: ByteArray, mime: String, filename: String, caption: String?): Boolean =
        withContext(Dispatchers.IO) {
            // Unlike sendMessage, this does not use the outbox. When offline it returns false and
            // stores nothing locally.
            val uid = getUserId() ?: return@withContext false
            if (!isOnline()) return@withContext false
            return@withContext try {
                // upload the bytes; the returned path is stored as the attachment
                val path = api.uploadAttachment(uid, roomId, bytes, mime, filename)
                val body = caption?.takeIf { it.isNotBlank() }
                val row = api.parseList(api.sendImageMessage(roomId, uid, path, filename, bytes.size.toLong(), mime, body)).firstOrNull()
                // write it into the local cache right away
                val id = row?.get("id")?.asString ?: ("local-" + java.util.UUID.randomUUID())
                // The server's created_at is preferred so local ordering matches the server. The
                // current time is used when it is missing or unparseable.
                val createdAt = row?.get("created_at")?.asString
                    ?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() }
                    ?: System.currentTimeMillis()
                db.messageDao().insertMessage(
                    LocalMessage(id, roomId, uid, authDisplayName(), body, "image", createdAt,
                        attachmentUrl = path, attachmentMeta = null)
                )
                // The preview is always "📷 Photo", even with a caption. syncMessages, by contrast,
                // previews the caption.
                db.roomDao().updatePreview(roomId, "📷 Photo", createdAt)
                true
            } catch (e: Throwable) { false }
        }

    /**
     * Send a voice message: upload the M4A bytes, then a message row of type 'audio'
     * carrying the storage object path and duration. The message body is null.
     */
    suspend fun sendAudioMessage(roomId: String, bytes: ByteArray, durationSec: Int): Boolean =
        withContext(Dispatchers.IO) {
            val uid = getUserId() ?: return@withContext false
            if (!isOnline()) return@withContext false
            return@withContext try {
                // The filename is "voice-" plus the current epoch millis, with the .m4a extension
                // matching the audio/mp4 type.
                val name = "voice-${System.currentTimeMillis()}.m4a"
                val mime = "audio/mp4"
                val path = api.uploadAttachment(uid, roomId, bytes, mime, name)
                val row = api.parseList(
                    api.sendAudioMessage(roomId, uid, path, name, bytes.size.toLong(), mime, durationSec)
                ).firstOrNull()
                // cache it locally right away so it appears in the conversation immediately
                val id = row?.get("id")?.asString ?: ("local-" + java.util.UUID.randomUUID())
                val createdAt = row?.get("created_at")?.asString
                    ?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() }
                    ?: System.currentTimeMillis()
                db.messageDao().insertMessage(
                    LocalMessage(id, roomId, uid, authDisplayName(), null, "audio", createdAt,
                        attachmentUrl = path, attachmentMeta = null)
                )
                // The preview time is the server's created_at when available, so the room list
                // sorts consistently with synced messages.
                db.roomDao().updatePreview(roomId, "🎤 Voice message", createdAt)
                true
            } catch (e: Throwable) { false }
        }

    // ===== Full profile for viewing others =====
    suspend fun fetchProfile(userId: String): LocalProfile? = withContext(Dispatchers.IO) {
        // Offline returns the cached profile. Online but with an empty response returns null
        // without touching the cache. Any exception falls back to the cache.
        try {
            if (!isOnline()) return@withContext db.profileDao().getProfile(userId)
            val rows = api.parseList(api.getFullProfile(userId))
            val p = rows.firstOrNull() ?: return@withContext null
            val prof = LocalProfile(
                id = p.get("id").asString,
                displayName = p.get("display_name")?.takeUnless { it.isJsonNull }?.asString ?: "User",
                avatarUrl = p.get("avatar_url")?.takeUnless { it.isJsonNull }?.asString,
                bio = p.get("bio")?.takeUnless { it.isJsonNull }?.asString,
                customStatus = p.get("custom_status")?.takeUnless { it.isJsonNull }?.asString
            )
            db.profileDao().upsertProfiles(listOf(prof))
            prof
        } catch (e: Exception) { db.profileDao().getProfile(userId) }
    }

    // ===== Typing =====
    private var lastTypingSent = 0L
    /**
     * Throttles to one typing ping per 1500 ms across all rooms, since lastTypingSent is shared.
     * Example: calls at 0, 1000 and 1600 ms send at 0 and 1600. The first call always sends.
     */
    fun sendTyping(roomId: String) {
        val uid = getUserId() ?: return
        val now = System.currentTimeMillis()
        if (now - lastTypingSent < 1500) return
        lastTypingSent = now
        // Fire-and-forget with errors ignored, and no connectivity check first.
        CoroutineScope(Dispatchers.IO).launch {
            try { api.sendTyping(roomId, uid) } catch (e: Exception) {}
        }
    }
    suspend fun getTypingUsers(roomId: String): List<String> = withContext(Dispatchers.IO) {
        val uid = getUserId() ?: return@withContext emptyList()
        if (!isOnline()) return@withContext emptyList()
        return@withContext try {
            // The current uid is passed along and the result ids are deduplicated. Names come from
            // the local cache, with "Someone" as the fallback.
            val ids = api.parseList(api.getTyping(roomId, uid)).mapNotNull { it.get("user_id")?.asString }.distinct()
            ids.map { db.profileDao().getDisplayName(it) ?: "Someone" }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Delegates to the two-argument notifyIfNeeded only when roomId differs from currentOpenRoom.
     * A null currentOpenRoom never matches, so every room passes.
     */
    suspend fun notifyIfNeeded(roomId: String, notifier: MessageNotifier): Unit =
        withContext(Dispatchers.IO) {
            // no notification for the room that is open on screen
            if (roomId != currentOpenRoom) notifyIfNeeded(notifier, roomId)
        }

    /**
     * Builds a new MessageNotifier on each call, and any exception is swallowed.
     */
    fun clearRoomNotification(roomId: String) {
        try {
            MessageNotifier(appContext).clearRoom(roomId)
        } catch (e: Exception) {}
    }

    /** Returns the PROFILE of the other person in a DM, or null. */
    suspend fun getDmPeer(roomId: String): LocalProfile? = withContext(Dispatchers.IO) {
        // Returns null when offline, for a non-DM room, when no other member exists, or on
        // failure. It refreshes all profiles before reading the peer, and returns null if the peer
        // is still not cached.
        val uid = getUserId() ?: return@withContext null
        try {
            if (!isOnline()) return@withContext null
            // only for DM rooms
            if (!api.isDmRoom(roomId)) return@withContext null
            val members = api.parseList(api.getRoomMembers(roomId)).mapNotNull { it.get("user_id")?.asString }
            val otherId = members.firstOrNull { it != uid } ?: return@withContext null
            syncProfiles()  // ensure the peer's profile is cached
            db.profileDao().getProfile(otherId)
        } catch (e: Exception) { null }
    }

/** Returns the other participant's user id for a DM room, or null. Does NOT modify any data. */
    suspend fun getDmPeerId(roomId: String): String? = withContext(Dispatchers.IO) {
        // Does the same member lookup as getDmPeer, but without the profile refresh.
        val uid = getUserId() ?: return@withContext null
        try {
            if (!isOnline()) return@withContext null
            if (!api.isDmRoom(roomId)) return@withContext null
            api.parseList(api.getRoomMembers(roomId))
                .mapNotNull { it.get("user_id")?.asString }
                .firstOrNull { it != uid }
        } catch (_: Exception) { null }
    }

    /**
     * Equality covers both fields, so one user with two different emojis on a message gives two
     * entries.
     */
    data class Reaction(val emoji: String, val userId: String)
}
