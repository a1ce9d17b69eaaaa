/*
 * Drives start-up and authentication through the real MainActivity, against a stub that accepts
 * the invite code WELCOME1. Each test seeds the stub before launching the activity itself. It then
 * waits on text in the semantics tree, because the splash, the requests and navigation all
 * complete asynchronously. The shared pendingToken is reset before each test and read afterwards
 * to check how a verified invite token is handed from verification to sign-up.
 */
package com.callaza.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callaza.app.CallaZaApp
import com.callaza.app.MainActivity
import com.callaza.app.TestBackend
import com.callaza.app.ui.screens.pendingToken
import com.callaza.stub.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, invite token, sign-up and sign-in, driven from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    /**
     * An empty rule attaches to whatever activity ActivityScenario launches, which lets each test
     * prepare the stub before launch.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: BackendStub
    /**
     * Nullable because a test may fail before launching; tearDown closes it only if it exists.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val repo get() = ApplicationProvider.getApplicationContext<CallaZaApp>().repo

    @Before fun setUp() {
        stub = TestBackend.start("WELCOME1")
        // The verified token lives in a top-level var, which outlasts a single test.
        pendingToken = null
    }

    @After fun tearDown() {
        scenario?.close()
        repo.stopRealtime()
        stub.shutdown()
    }

    /**
     * Waits up to 10 s for at least one node whose text is exactly this string.
     */
    private fun await(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    @Test fun signedOutStartShowsSplashThenAuth() {
        // With the clock paused, the splash's 900 ms delay cannot pass, so Continue cannot be on
        // screen yet.
        compose.mainClock.autoAdvance = false
        launch()
        compose.onNodeWithText("CallaZa").assertExists()
        compose.onNodeWithText("Continue").assertDoesNotExist()
        // Resuming the clock lets the splash end and the auth screen appear.
        compose.mainClock.autoAdvance = true
        await("Continue")
    }

    /**
     * Signing in before launch means the activity starts with a session and goes straight past
     * auth.
     */
    @Test fun storedSessionStartsOnChatList() {
        stub.createUser("ann@example.com", "pw-ann", "Ann")
        TestBackend.signIn(repo, "ann@example.com", "pw-ann")
        launch()
        await("Chats")
    }

    @Test fun inviteTokenIsCheckedThenSignUpRedeemsItAndReachesChatList() {
        launch()
        await("Invite token")
        compose.onNodeWithText("Invite token").performClick()
        // NOPE is not among the stub's codes, so verification fails.
        type("Token", "NOPE")
        compose.onNodeWithText("Verify token").performClick()
        await("This token isn't valid. Check it and try again.")
        // The field is found by its current content, NOPE, and its text replaced.
        compose.onNodeWithText("NOPE").performTextReplacement("WELCOME1")
        compose.onNodeWithText("Verify token").performClick()
        await("Display name")
        compose.onNodeWithText("Token verified ✓ — now create your account.").assertExists()
        // Once verified, the token waits in pendingToken until sign-up uses it.
        assertEquals("WELCOME1", pendingToken)
        signUpCleo()
        await("Chats")
        assertEquals("Cleo", stub.rows("profiles").single()["display_name"])
        // Sign-up redeems the token: pendingToken is cleared and the stub no longer accepts
        // WELCOME1.
        assertNull(pendingToken)
        assertFalse(repo.api.checkToken("WELCOME1"))
    }

    private fun signUpCleo() {
        type("Display name", "Cleo")
        type("Email", "cleo@example.com")
        type("Password", "pw-cleo")
        // On the default 320 × 470 dp screen the button lies at or below the window's bottom.
        compose.onNodeWithText("Sign up").performScrollTo().performClick()
    }

    @Test fun createAccountAwaitingEmailConfirmationSaysSo() {
        // The stub now requires email confirmation, so sign-up leaves the user signed out.
        stub.confirmEmail = true
        launch()
        await("Create account")
        compose.onNodeWithText("Create account").performClick()
        signUpCleo()
        await("Check your email to confirm your account, then sign in.")
        assertFalse(repo.auth.isLoggedIn())
    }

    @Test fun signInRefusesBlankAndWrongPasswordThenReachesChatList() {
        stub.createUser("ann@example.com", "pw-ann", "Ann")
        launch()
        await("Continue")
        // Continue with empty fields is refused before any request is made.
        compose.onNodeWithText("Continue").performClick()
        await("Please fill in every field.")
        type("Email", "ann@example.com")
        type("Password", "wrong")
        compose.onNodeWithText("Continue").performClick()
        await("Could not sign in — check your email and password.")
        // A verified token that the server then refuses is kept for the next sign-in.
        pendingToken = "TAKEN1"
        compose.onNodeWithText("Password").performTextReplacement("pw-ann")
        compose.onNodeWithText("Continue").performClick()
        await("Chats")
        // Gives any redemption started by the sign-in time to finish before checking that the
        // token was kept.
        Thread.sleep(1_000)
        assertEquals("TAKEN1", pendingToken)
    }
}
