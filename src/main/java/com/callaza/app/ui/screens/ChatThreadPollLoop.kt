package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.callaza.app.data.VibeRepository
import kotlinx.coroutines.delay

// Refreshes the room every 8 seconds while online; ends once the delay is interrupted.
suspend fun chatThreadPollLoop(
    repo: VibeRepository,
    roomId: String,
    receipts: MutableState<Map<String, Long>>,
) {
    while (true) {
        try {
            delay(8_000)
        } catch (_: Exception) {
            // Cancellation surfaces here as an exception; returning ends the loop instead of
            // rethrowing.
            return
        }
        // Offline ticks skip all work and wait again.
        if (!repo.isOnline()) continue
        repo.syncMessages(roomId)
        repo.syncReactions(roomId)
        receipts.value = repo.fetchReadReceipts(roomId)
    }
}
