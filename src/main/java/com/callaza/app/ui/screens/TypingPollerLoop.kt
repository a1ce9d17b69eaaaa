package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.callaza.app.data.VibeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Internal coroutine loop that polls typing presence every 2s. */
internal class TypingPollerLoop(
    private val repo: VibeRepository,
    private val roomId: String,
    private val typingNames: MutableState<List<String>>,
) {
    suspend fun run() {
        // Wait before the first poll; a failed or cancelled delay ends the loop.
        try { delay(2_000) } catch (_: Exception) { return }
        while (true) {
            // An exception from getTypingUsers is not caught here, so it ends run().
            val names = repo.getTypingUsers(roomId)
            // Only the state write moves to Main; the fetch runs on the caller's dispatcher.
            withContext(Dispatchers.Main) {
                typingNames.value = names
            }
            try { delay(2_000) } catch (_: Exception) { break }
        }
    }
}
