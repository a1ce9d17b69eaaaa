package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository
import com.callaza.app.data.local.LocalMessage

/** Internal coroutine body that toggles a reaction on a message
 *  then re-syncs the room's reactions.
 */
internal class ToggleReactionFromPicker(
    private val repo: VibeRepository,
    private val msg: LocalMessage,
    private val emoji: String,
    private val roomId: String,
) {
    suspend fun run() {
        // Both calls run in order in this coroutine; a throw from toggleReaction skips the sync.
        repo.toggleReaction(msg.id, emoji); repo.syncReactions(roomId)
    }
}
