/*
 * Tests the chat list through MainActivity with Ann already signed in, and with Ann and Bob as
 * users in the stub. Rooms and messages are inserted straight into the stub, and the stub's
 * realtime pushes drive the list, its unread badges and notifications. Every check waits up to 10
 * s on semantics text or stub rows, because each effect arrives asynchronously. Other tests cover
 * creating a room, opening a direct message from People, and the Account tab's profile, theme
 * switch and sign-out.
 */
package com.callaza.app.ui

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callaza.app.CallaZaApp
import com.callaza.app.MainActivity
import com.callaza.app.TestBackend
import com.callaza.app.ui.theme.VibeThemeState
import com.callaza.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat list and its tabs, from MainActivity with Ann's session stored. */
@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: BackendStub
    private lateinit var ann: String
    private lateinit var bob: String
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter, so each test reaches its own application instance.
     */
    private val app get() = ApplicationProvider.getApplicationContext<CallaZaApp>()
    private val repo get() = app.repo

    @Before fun setUp() {
        stub = TestBackend.start()
        ann = stub.createUser("ann@example.com", "pw-ann", "Ann")
        bob = stub.createUser("bob@example.com", "pw-bob", "Bob")
        TestBackend.signIn(repo, "ann@example.com", "pw-ann")
    }

    @After fun tearDown() {
        scenario.close()
        repo.stopRealtime()
        stub.shutdown()
    }

    private fun room(name: String, vararg members: String): String {
        val id = stub.insert("rooms", mapOf("name" to name, "is_private" to true))["id"] as String
        members.forEach { stub.insert("room_members", mapOf("room_id" to id, "user_id" to it)) }
        return id
    }

    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000, condition)
    private fun await(text: String) = await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Callers start with the list on screen because launch waits for the Chats text.
     */
    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        await("Chats")
    }

    // The stand-in pushes inserts only to joined sockets.
    private fun awaitRealtime() = await { stub.realtimeClients > 0 }

    @Test fun incomingMessagesShowPreviewAndUnreadAndNotifyOnlyForOthers() {
        // Without this permission no notification would be posted for the test to inspect.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val team = room("Team", ann, bob)
        val garden = room("Garden", ann, bob)
        launch()
        awaitRealtime()
        // Ann's own message must update the list but post no notification.
        stub.insert("messages", mapOf("room_id" to garden, "user_id" to ann, "body" to "my note"))
        await("my note")
        stub.insert("messages", mapOf("room_id" to team, "user_id" to bob, "body" to "hi Ann"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notifications use the room id's hashCode as their id, which is how each room's
        // notification is looked up.
        await { notifications.getNotification(team.hashCode()) != null }
        // The MessagingStyle holds a single message, attributed to Bob by his display name.
        val shown = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notifications.getNotification(team.hashCode()))!!
            .messages.single()
        assertEquals("Bob" to "hi Ann", shown.person?.name.toString() to shown.text.toString())
        // Garden gets no notification because its only new message is Ann's own.
        assertNull(notifications.getNotification(garden.hashCode()))
        // A room row merges its texts: name, preview, time and unread badge; a refresh keeps them.
        val teamRow = hasText("Team") and hasText("hi Ann") and hasText("1")
        await { compose.onAllNodes(teamRow).fetchSemanticsNodes().isNotEmpty() }
        runBlocking { repo.syncRooms() }   // what Refresh runs
        compose.waitForIdle()
        compose.onNode(teamRow).assertExists()

        // "gar" matches Garden despite the capital letter, and Team drops out of the list.
        compose.onNodeWithText("Search").performTextInput("gar")
        await { compose.onAllNodesWithText("Team").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Garden").assertExists()

        // Opening the room marks it read on the server and clears its notification.
        compose.onNodeWithText("gar").performTextClearance()
        // Clearing the search brings Team's row back with its badge still at 1.
        await { compose.onAllNodes(teamRow).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(teamRow).performClick()
        // Opening Team cancels its notification and writes a read receipt for Ann on the server.
        await { notifications.getNotification(team.hashCode()) == null }
        await { stub.rows("read_receipts").any { it["room_id"] == team && it["user_id"] == ann } }
    }

    @Test fun newPrivateRoomAppearsInTheListAndOpens() {
        launch()
        compose.onNodeWithContentDescription("New room").performClick()
        // A name of only spaces counts as empty, so Create stays disabled.
        compose.onNodeWithText("Room name").performTextInput("  ")
        compose.onNodeWithText("Create").assertIsNotEnabled()
        // Input is appended after the two spaces, yet the room later shows as exactly Books/Films,
        // so the name is trimmed before it is used.
        compose.onNodeWithText("Room name").performTextInput("Books/Films")
        compose.onNodeWithText("Create").performClick()
        await("Books/Films")
        // The stub holds only this new room, and it was created private.
        assertEquals(true, stub.rows("rooms").single()["is_private"])
        // A '/' in the name stays part of the thread's title.
        compose.onNodeWithText("Books/Films").performClick()
        // Message is the composer's placeholder, so finding it shows the thread is open.
        await("Message")
        compose.onNodeWithText("Books/Films").assertExists()
    }

    @Test fun peopleLeavesOneselfOutAndOpensADirectMessage() {
        launch()
        compose.onNodeWithText("People").performClick()
        // The People tab lists Bob but leaves out the signed-in Ann.
        await("Bob")
        compose.onNodeWithText("Ann").assertDoesNotExist()
        compose.onNodeWithText("Bob").performClick()
        // The thread replaces the tabs and is titled with the peer's name.
        await { compose.onAllNodesWithText("People").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Bob").assertExists()
        // Opening Bob created exactly one DM room in the stub, with Ann and Bob as its only
        // members.
        val dm = stub.rows("rooms").single { it["is_dm"] == true }["id"]
        assertEquals(setOf(ann, bob), stub.rows("room_members").filter { it["room_id"] == dm }.map { it["user_id"] }.toSet())
    }

    @Test fun accountShowsProfileSwitchesThemeAndSignsOut() {
        // The profile is set on the server before launch, and the Account tab shows its fields.
        repo.api.updateProfileFull(ann, "Ann", "Likes tea", "At work", null)
        launch()
        compose.onNodeWithText("Account").performClick()
        await("At work")
        compose.onNodeWithText("Likes tea").assertExists()
        // onNode needs exactly one match, so the switch is the only toggleable node; flipping it
        // changes the shared VibeThemeState.
        compose.onNode(isToggleable()).performClick()
        assertTrue(VibeThemeState.isDark)
        compose.onNodeWithText("Sign out").performClick()
        // After sign-out the CallaZa text shows again, as it does on the splash.
        await("CallaZa")
        assertFalse(repo.auth.isLoggedIn())
    }
}
