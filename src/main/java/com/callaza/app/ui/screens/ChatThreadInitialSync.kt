/*
 * Syncs a room's messages, then its reactions, marks the room read, and finally loads its read
 * receipts into state.
 */
package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.callaza.app.data.VibeRepository

suspend fun chatThreadInitialSync(
    repo: VibeRepository,
    roomId: String,
    receipts: MutableState<Map<String, Long>>,
) {
    repo.syncMessages(roomId)
    repo.syncReactions(roomId)
    repo.markRoomRead(roomId)
    receipts.value = repo.fetchReadReceipts(roomId)
}
