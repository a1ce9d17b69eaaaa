/*
 * Launches the app under Robolectric against a local BackendStub and prints the semantics tree
 * twice, driving the Compose clock by hand in between so the first print catches the splash.
 */
package com.callaza.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a signed-out user: the backend stand-in on a loopback port, then MainActivity
 * under Robolectric, printing what the screen shows at launch and once the splash is over.
 * Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val backend = TestBackend.start()
        println("Backend stand-in at ${backend.url}")
        // With auto-advance off, the splash's 900 ms delay cannot elapse before the first print.
        rule.mainClock.autoAdvance = false
        println("== At launch ==\n" + rule.onRoot().printToString())
        // 3 s is well past the splash delay; waitForIdle lets the following screen settle before
        // it is printed.
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        println("== After the splash ==\n" + rule.onRoot().printToString())
        backend.shutdown()
    }
}
