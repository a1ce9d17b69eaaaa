/*
 * Runs MainActivity under Robolectric against an in-memory BackendStub and checks the profile
 * screens end to end. setUp starts the backend, creates Ann, signs her in through the app's
 * repository and seeds her profile, all before any activity exists. Each test then launches the
 * activity itself, either through openEdit or directly, and tearDown closes that scenario.
 * Assertions read the stored row through profile rather than the UI, so they check what the save
 * actually wrote.
 */
package com.callaza.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callaza.app.CallaZaApp
import com.callaza.app.MainActivity
import com.callaza.app.R
import com.callaza.app.TestBackend
import com.callaza.stub.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Editing one's own profile from the Account tab, and viewing a DM peer's, with Ann signed in. */
@RunWith(RobolectricTestRunner::class)
class ProfileEditScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: BackendStub
    private lateinit var ann: String
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val app get() = ApplicationProvider.getApplicationContext<CallaZaApp>()
    /**
     * This is re-read from the stub on every access, so a check made after saving sees the current
     * row; single throws unless exactly one profile has Ann's id.
     */
    private val profile get() = stub.rows("profiles").single { it["id"] == ann }

    @Before fun setUp() {
        stub = TestBackend.start()
        ann = stub.createUser("ann@example.com", "pw-ann", "Ann")
        TestBackend.signIn(app.repo, "ann@example.com", "pw-ann")
        // The bio and status set here are the texts openEdit waits for and the edits replace, so
        // they must match the strings the tests search for.
        app.repo.api.updateProfileFull(ann, "Ann", "Likes tea", "At work", null)
    }

    /**
     * scenario is lateinit, so every test must launch the activity, or close throws here before
     * the backend is stopped.
     */
    @After fun tearDown() {
        scenario.close()
        app.repo.stopRealtime()
        stub.shutdown()
    }

    /**
     * This polls for up to 10 seconds for any node whose text is exactly this string, and throws
     * on timeout, which fails the test.
     */
    private fun await(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openEdit() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        await("Account")
        compose.onNodeWithText("Account").performClick()
        compose.onNodeWithText("Edit profile").performClick()
        // The bio appears only once the form has loaded Ann's row, so the edits that follow act on
        // loaded fields.
        await("Likes tea")
    }

    /** Answers the image picker with [size] bytes behind a content URI. */
    private fun pickImage(size: Int) {
        val uri = Uri.parse("content://test/avatar-$size.png")
        compose.onNodeWithContentDescription("Change photo").performClick()
        scenario.onActivity {
            // The screen reads through the activity's resolver, not the application's.
            shadowOf(it.contentResolver).registerInputStreamSupplier(uri) { ByteArray(size) { 7 }.inputStream() }
            // The start's notification-permission request is queued too.
            val picker = generateSequence { shadowOf(it).nextStartedActivityForResult }
                .first { r -> r.intent.action == Intent.ACTION_GET_CONTENT }
            // The result goes to the picker's own request code, so the screen's launcher receives
            // the URI as if a user had chosen it.
            it.activityResultRegistry.dispatchResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
    }

    @Test fun savesEditedFieldsAndPickedImage() {
        openEdit()
        // First, while the avatar is on screen: editing the bio scrolls it away.
        pickImage(1024)
        compose.onNodeWithText("Ann").performTextReplacement("Annie")
        compose.onNodeWithText("At work").performTextReplacement("On holiday")
        compose.onNodeWithText("Likes tea").performTextReplacement("Likes coffee")
        compose.onNodeWithText("Save profile").performScrollTo().performClick()
        await("Chats")
        // The three columns are checked together, so a field saved into the wrong column also
        // fails.
        assertEquals(listOf("Annie", "On holiday", "Likes coffee"), listOf(profile["display_name"], profile["custom_status"], profile["bio"]))
        // Only the presence of a URL is checked, not its value.
        assertNotNull(profile["avatar_url"])
    }

    @Test fun refusesEmptyNameAndImageOver5Mb() {
        openEdit()
        // 6 × 1024 × 1024 bytes is 6 MB, which is over the 5 MB limit.
        pickImage(6 * 1024 * 1024)
        await("Avatar must be under 5 MB.")
        // Two spaces count as empty, so the name is trimmed before the check.
        compose.onNodeWithText("Ann").performTextReplacement("  ")
        compose.onNodeWithText("Save profile").performScrollTo().performClick()
        await("Display name can't be empty.")
        // The name is still Ann, so the refused save wrote nothing.
        assertEquals("Ann", profile["display_name"])
    }

    @Test fun dmPeerProfileShowsTheirFieldsAndAvatar() {
        val bob = stub.createUser("bob@example.com", "pw-bob", "Bob")
        val png = app.resources.openRawResource(R.drawable.v_logo).use { it.readBytes() }
        // Bob has to be signed in for his own avatar upload and profile write, and then Ann is
        // signed back in.
        TestBackend.signIn(app.repo, "bob@example.com", "pw-bob")
        app.repo.api.updateProfileFull(bob, "Bob", "Gardening", "Out today", app.repo.api.uploadAvatar(bob, png, "image/png", "png"))
        TestBackend.signIn(app.repo, "ann@example.com", "pw-ann")
        // A DM room with both users as members is what lists Bob as Ann's peer.
        val dm = stub.insert("rooms", mapOf("name" to "dm", "is_private" to true, "is_dm" to true))["id"]
        listOf(ann, bob).forEach { stub.insert("room_members", mapOf("room_id" to dm, "user_id" to it)) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        await("Bob")
        // Bob is clicked twice: first in the room list, then on the screen that opens, where his
        // name shows again.
        compose.onNodeWithText("Bob").performClick()
        await("Bob")
        compose.onNodeWithText("Bob").performClick()
        await("Gardening")
        compose.onNodeWithText("Out today").assertExists()
        // The initials are the fallback, gone once the avatar has loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("BO").fetchSemanticsNodes().isEmpty() }
    }
}
