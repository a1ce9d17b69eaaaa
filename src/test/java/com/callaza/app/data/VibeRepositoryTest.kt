/*
 * Exercises the data layer end to end: auth, message sync and the outbox, room sync, reactions,
 * typing and the realtime socket. Each test starts a fresh BackendStub with Ann and Bob, seeds
 * rows straight into the stub and signs in through the app's client. It then checks both the
 * stub's tables and what the repository's Room cache emits. The repository belongs to the
 * application, so tearDown stops its socket before the stub goes away. Most tests run under
 * runBlocking because the repository's calls suspend.
 */
package com.callaza.app.data

import androidx.test.core.app.ApplicationProvider
import com.callaza.app.CallaZaApp
import com.callaza.app.TestBackend
import com.callaza.app.data.remote.SupaClient
import com.callaza.app.data.remote.SupaException
import com.callaza.stub.BackendStub
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer through VibeRepository, its real Room database and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class VibeRepositoryTest {
    private lateinit var stub: BackendStub
    private lateinit var ann: String
    private lateinit var bob: String
    /**
     * A getter rather than a field, so it always reaches the current test's application.
     */
    private val repo get() = ApplicationProvider.getApplicationContext<CallaZaApp>().repo

    @Before fun setUp() {
        stub = TestBackend.start()
        ann = stub.createUser("ann@example.com", "pw-ann", "Ann")
        bob = stub.createUser("bob@example.com", "pw-bob", "Bob")
    }

    @After fun tearDown() {
        // The realtime socket belongs to the repository rather than the test, so it is stopped
        // before the server it talks to shuts down.
        repo.stopRealtime()
        stub.shutdown()
    }

    /**
     * Creates a private room straight in the stub and adds one membership row per member, then
     * returns the id the stub assigned.
     */
    private fun room(name: String, vararg members: String, dm: Boolean = false): String {
        // insert returns the stored row, including the id the stub generated.
        val id = stub.insert("rooms", mapOf("name" to name, "is_dm" to dm, "is_private" to true))["id"] as String
        members.forEach { stub.insert("room_members", mapOf("room_id" to id, "user_id" to it)) }
        return id
    }

    private fun signInAnn() = TestBackend.signIn(repo, "ann@example.com", "pw-ann")

    @Test fun signUpThenSignInAndAWrongPasswordIsRefused() {
        // needsConfirm is false because this stub was not told to require email confirmation;
        // AuthScreenTest sets confirmEmail for that case.
        val (id, needsConfirm) = repo.api.signUp("cy@example.com", "pw-cy", "Cy")
        assertFalse(needsConfirm)
        // Signing out first means the next sign-in starts with no session.
        repo.api.signOut()
        assertEquals(id, TestBackend.signIn(repo, "cy@example.com", "pw-cy"))
        // A wrong password surfaces as a thrown SupaException, not as a null or empty result.
        assertThrows(SupaException::class.java) { TestBackend.signIn(repo, "cy@example.com", "wrong") }
    }

    @Test fun messageSentByOneUserReachesAnothersRoomCache() = runBlocking {
        val room = room("Team", ann, bob)
        // Bob posts as himself through the API directly, bypassing the outbox.
        TestBackend.signIn(repo, "bob@example.com", "pw-bob")
        repo.api.sendMessage(room, bob, "hi Ann")
        signInAnn()
        // Profiles are synced first so the cached message can carry Bob's display name as
        // senderName.
        repo.syncProfiles()
        assertTrue(repo.syncMessages(room))
        // single() also proves the room's cache holds exactly one message.
        val cached = repo.observeMessages(room).first().single()
        assertEquals(listOf(bob, "Bob", "hi Ann"), listOf(cached.userId, cached.senderName, cached.body))
    }

    @Test fun textSentOnlineLeavesTheOutboxAndTakesTheServerId() = runBlocking {
        val room = room("Team", ann)
        signInAnn()
        // Online, the send posts at once, so nothing is left in the outbox.
        repo.sendMessage(room, "hello")
        assertEquals(0, repo.queuedCount())
        val sent = stub.rows("messages").single()
        val cached = repo.observeMessages(room).first().single()
        // Once acknowledged, the cached row takes the server's id and its syncState becomes null,
        // whereas queued rows read pending.
        assertEquals(listOf("hello", sent["id"], null), listOf(sent["body"], cached.id, cached.syncState))
    }

    @Test fun textSentOfflineStaysQueuedThenGoesOutInOrder() = runBlocking {
        val room = room("Team", ann)
        signInAnn()
        // Offline, sendMessage only queues locally and writes the rows as pending.
        TestBackend.online(false)
        repo.sendMessage(room, "one")
        repo.sendMessage(room, "two")
        assertEquals(listOf("pending", "pending"), repo.observeMessages(room).first().map { it.syncState })
        assertEquals(2, repo.queuedCount())
        assertTrue(stub.rows("messages").isEmpty())
        TestBackend.online(true)
        // Two flushes at once, say a send and a realtime sync, still post each message once.
        val flushes = listOf(async(Dispatchers.IO) { repo.flushOutbox() }, async(Dispatchers.IO) { repo.flushOutbox() })
        // The two flushes report 2 sent between them; if each posted both messages, the sum would
        // be 4 and the stub would hold duplicates.
        assertEquals(2, flushes.awaitAll().sum())
        // The stub receives the messages in the order they were sent.
        assertEquals(listOf("one", "two"), stub.rows("messages").map { it["body"] })
        // Every cached id now equals a server id, so no local placeholder id remains in the cache.
        assertEquals(stub.rows("messages").map { it["id"] }.toSet(), repo.observeMessages(room).first().map { it.id }.toSet())
    }

    @Test fun roomSyncStoresOnlyMyRoomsAndADmUnderThePeersName() = runBlocking {
        val team = room("Team", ann, bob)
        val dm = room("dm", ann, bob, dm = true)
        // A room with only Bob as member, which Ann must not receive.
        val notMine = room("Others", bob)
        // A room with no activity comes back with a null last_activity_at.
        val quiet = stub.insert("rooms", mapOf("name" to "Quiet", "last_activity_at" to null))["id"] as String
        stub.insert("room_members", mapOf("room_id" to quiet, "user_id" to ann))
        signInAnn()
        assertTrue(repo.syncRooms())
        // Keyed by id so each expected name can be looked up directly.
        val cached = repo.observeRooms().first().associate { it.id to it.name }
        // The DM is stored under the peer's name, Bob, not its own name dm, and the room with a
        // null last_activity_at still syncs.
        assertEquals(listOf("Team", "Bob", "Quiet", false), listOf(cached[team], cached[dm], cached[quiet], notMine in cached))
    }

    @Test fun reactionToggledTwiceIsAddedThenRemoved() = runBlocking {
        val room = room("Team", ann, bob)
        val message = stub.insert("messages", mapOf("room_id" to room, "user_id" to bob, "body" to "hi"))["id"] as String
        signInAnn()
        // The first toggle inserts Ann's reaction row; the second deletes that same row, leaving
        // the table empty.
        assertTrue(repo.toggleReaction(message, "👍"))
        assertEquals(listOf(listOf(message, ann, "👍")),
            stub.rows("message_reactions").map { listOf(it["message_id"], it["user_id"], it["emoji"]) })
        assertTrue(repo.toggleReaction(message, "👍"))
        assertEquals(emptyList<Any>(), stub.rows("message_reactions"))
    }

    @Test fun typingListsTheOtherUserNotOneself() = runBlocking {
        val room = room("Team", ann, bob)
        stub.insert("typing_status", mapOf("room_id" to room, "user_id" to bob, "updated_at" to Instant.now().toString()))
        signInAnn()
        // Ann has a typing row too, yet only Bob is listed, so the signed-in user is left out.
        repo.api.sendTyping(room, ann)
        // Profiles supply the display name Bob that is returned instead of his user id.
        repo.syncProfiles()
        assertEquals(listOf("Bob"), repo.getTypingUsers(room))
    }

    @Test fun insertByAnotherUserReachesOnRemoteMessage() {
        val room = room("Team", ann, bob)
        signInAnn()
        val arrived = LinkedBlockingQueue<String>()
        // The callback receives the room id of each pushed insert; the blocking queue hands it to
        // the test thread.
        repo.onRemoteMessage = { arrived.add(it) }
        repo.startRealtime()
        // The socket joins asynchronously, so Bob posts until one insert comes after the join.
        var got: String? = null
        // Up to 50 tries of 100 ms each, about 5 s in all; if none arrives, got stays null and the
        // assertion fails.
        repeat(50) {
            if (got == null) {
                stub.insert("messages", mapOf("room_id" to room, "user_id" to bob, "body" to "ping"))
                got = arrived.poll(100, TimeUnit.MILLISECONDS)
            }
        }
        assertEquals(room, got)
    }

    @Test fun realtimeSendsHeartbeatsAndRejoinsAfterTheServerCloses() {
        signInAnn()
        // A bare socket server in the stand-in's place records what the client sends.
        val frames = LinkedBlockingQueue<Pair<WebSocket, String>>()
        // Every request is upgraded to a WebSocket, and each text frame is queued together with
        // the server-side socket that received it.
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { frames.add(webSocket to text) }
                // If the client begins a close, the server completes the handshake.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            })
        }
        server.start()
        // server.url("/") ends in a slash, which is trimmed off before the client uses the base
        // URL.
        SupaClient.URL = server.url("/").toString().trimEnd('/')
        // Skips frames until one whose JSON names the given event; poll returns null after 40 s,
        // which ends the sequence and makes first throw NoSuchElementException.
        fun next(event: String) = generateSequence { frames.poll(40, TimeUnit.SECONDS) }.first { "\"event\":\"$event\"" in it.second }
        try {
            repo.startRealtime()
            // joined is the server side of the first connection, kept so the server can close it.
            val (joined, _) = next("phx_join")
            // A heartbeat frame must arrive on the same connection within the 40 s wait.
            next("heartbeat")
            // After the server closes with 1001, a second phx_join shows that the client
            // reconnected and joined again.
            joined.close(1001, "going away")
            next("phx_join")
        } finally {
            // Runs even when a wait times out, so neither the socket nor the server outlives the
            // test.
            repo.stopRealtime()
            server.shutdown()
        }
    }
}
