package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository

/** Internal coroutine body that sends a text message and re-syncs the room. */
internal class SendMessageJob(
    private val repo: VibeRepository,
    private val roomId: String,
    private val text: String,
) {
    suspend fun run() {
        repo.sendMessage(roomId, text)
        // Sync runs after the send returns; if sendMessage throws, no sync happens.
        repo.syncMessages(roomId)
    }
}
