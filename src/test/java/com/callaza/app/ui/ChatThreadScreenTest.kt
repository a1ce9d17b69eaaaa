/*
 * Tests one room's thread screen: sending and receiving, typing, reactions, deletion, image and
 * voice attachments, and read receipts. Setup creates Ann and Bob, signs Ann in and seeds a
 * private Team room with both as members. Each test then opens the room from the chat list, while
 * Bob acts only through rows inserted into the stub. Waits allow up to 30 s because some of those
 * rows reach the screen only on its poll.
 */
package com.callaza.app.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callaza.app.CallaZaApp
import com.callaza.app.MainActivity
import com.callaza.app.TestBackend
import com.callaza.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.URL
import java.time.Instant

/** A room's thread, opened from the chat list with Ann signed in; Bob acts on the server directly. */
@RunWith(RobolectricTestRunner::class)
class ChatThreadScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: BackendStub
    private lateinit var ann: String
    private lateinit var bob: String
    private lateinit var room: String
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val repo get() = ApplicationProvider.getApplicationContext<CallaZaApp>().repo

    @Before fun setUp() {
        stub = TestBackend.start()
        ann = stub.createUser("ann@example.com", "pw-ann", "Ann")
        bob = stub.createUser("bob@example.com", "pw-bob", "Bob")
        TestBackend.signIn(repo, "ann@example.com", "pw-ann")
        room = stub.insert("rooms", mapOf("name" to "Team", "is_private" to true))["id"] as String
        listOf(ann, bob).forEach { stub.insert("room_members", mapOf("room_id" to room, "user_id" to it)) }
    }

    @After fun tearDown() {
        scenario.close()
        repo.stopRealtime()
        stub.shutdown()
    }

    // Some changes reach the screen only through the 8 s poll.
    private fun await(condition: () -> Boolean) = compose.waitUntil(30_000, condition)
    /**
     * Exact-text match; true when at least one node shows the text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = await { shown(text) }
    /**
     * Posts straight into the stub as either user, outside the app, and returns the new message's
     * id.
     */
    private fun say(user: String, body: String) =
        stub.insert("messages", mapOf("room_id" to room, "user_id" to user, "body" to body))["id"] as String
    private fun reactions(user: String) = stub.rows("message_reactions").filter { it["user_id"] == user }.map { it["emoji"] }

    /**
     * Opens Team from the list and waits for the composer's Message placeholder.
     */
    private fun open() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        await("Team")
        compose.onNodeWithText("Team").performClick()
        await("Message")
    }

    @Test fun textTravelsBothWaysOnce() {
        open()
        compose.onNodeWithText("Message").performTextInput("hello Bob")
        // The send button is found by its content description, as it has no text.
        compose.onNodeWithContentDescription("Send").performClick()
        await { stub.rows("messages").any { it["user_id"] == ann && it["body"] == "hello Bob" } }
        say(bob, "hi Ann")
        await("hi Ann")
        // The received message is labelled with Bob's name.
        compose.onNodeWithText("Bob").assertExists()
        // One tap sends it once, though its realtime push syncs the room while the outbox is flushed.
        assertEquals(1, stub.rows("messages").count { it["body"] == "hello Bob" })
        // The sent text appears once on screen, so the local copy and the synced server copy end
        // up as one row.
        assertEquals(1, compose.onAllNodesWithText("hello Bob").fetchSemanticsNodes().size)
    }

    @Test fun typingGoesOutAndOthersTypingShows() {
        open()
        // A single character is enough to send Ann's typing status.
        compose.onNodeWithText("Message").performTextInput("h")
        await { stub.rows("typing_status").any { it["user_id"] == ann } }
        stub.insert("typing_status", mapOf("room_id" to room, "user_id" to bob, "updated_at" to Instant.now().toString()))
        // Bob's row, stamped with the current time, appears as a typing line under his name.
        await("Bob is typing…")
    }

    @Test fun reactionsAreSeenAndToggleOff() {
        val msg = say(bob, "hi Ann")
        stub.insert("message_reactions", mapOf("message_id" to msg, "user_id" to bob, "emoji" to "👍"))
        open()
        // A reaction chip shows the emoji followed by its count.
        await("👍 1")
        // A long press opens the message's actions, which include the emoji to tap next.
        compose.onNodeWithText("hi Ann").performTouchInput { longClick() }
        compose.onNodeWithText("👍").performClick()
        await("👍 2")
        assertEquals(listOf("👍"), reactions(ann))
        // Tapping the chip toggles Ann's reaction off again, so the count returns to 1.
        compose.onNodeWithText("👍 2").performClick()
        await("👍 1")
        assertEquals(emptyList<Any>(), reactions(ann))
    }

    @Test fun deletedMessageLeavesScreenAndServer() {
        val mine = say(ann, "oops")
        open()
        await("oops")
        compose.onNodeWithText("oops").performTouchInput { longClick() }
        // Deleting removes the row from the stub as well as from the screen.
        compose.onNodeWithText("Delete").performClick()
        await { !shown("oops") }
        assertEquals(emptyList<Any>(), stub.rows("messages").filter { it["id"] == mine })
    }

    @Test fun imageAndVoiceMessagesLoadFromSignedUrls() {
        // Robolectric's MediaPlayer reports a 3_000 ms duration with no preparation delay, so the
        // player shows a total of 0:03.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        open()
        // Arbitrary bytes, compared exactly after the round trip through storage.
        val picture = ByteArray(64) { it.toByte() }
        val voice = byteArrayOf(1, 2, 3)
        runBlocking {
            repo.sendImageMessage(room, picture, "image/png", "pic.png", "look")
            repo.sendAudioMessage(room, voice, 3)
        }
        await("look")
        // The photo replaces its placeholder once fetched from its signed URL.
        await { compose.onAllNodes(hasContentDescription("Photo")).fetchSemanticsNodes().isNotEmpty() }
        // Requires an enabled Play button, not just one that exists.
        val play = hasContentDescription("Play voice message") and isEnabled()
        await { compose.onAllNodes(play).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(play).performClick()
        // Position over duration in m:ss form.
        await("0:00 / 0:03")
        // Maps each message type to its stored attachment value; only the image and audio entries
        // are used.
        val stored = stub.rows("messages").associate { it["type"] to it["attachment_url"] as String? }
        for ((type, bytes) in listOf("image" to picture, "audio" to voice)) {
            // attachmentUrlFor turns the stored value into a URL, and the downloaded bytes must
            // equal those uploaded.
            val url = runBlocking { repo.attachmentUrlFor(stored.getValue(type)!!) }!!
            assertArrayEquals(bytes, URL(url).readBytes())
        }
    }

    @Test fun seenShowsOnceTheOtherOpensTheRoom() {
        say(ann, "did you see?")
        open()
        await("did you see?")
        // Before Bob has read the room, no Seen label shows.
        compose.onNodeWithText("Seen").assertDoesNotExist()
        // Bob's read receipt is stamped after Ann's message was posted.
        stub.insert("read_receipts", mapOf("room_id" to room, "user_id" to bob, "last_read_at" to Instant.now().toString()))
        await("Seen")
    }
}
