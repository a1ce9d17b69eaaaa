package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository
import com.callaza.app.data.local.LocalMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Internal lambda-wrapper for a picked emoji.
 *  Toggles the reaction, then re-syncs reactions for the room, on the IO dispatcher of scope.
 */
internal class EmojiPickedHandler(
    private val scope: CoroutineScope,
    private val repo: VibeRepository,
    private val msg: LocalMessage,
    private val roomId: String,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        // Sync starts only after toggleReaction returns, so it sees the toggle; each pick launches
        // its own coroutine.
        scope.launch(Dispatchers.IO) { repo.toggleReaction(msg.id, emoji); repo.syncReactions(roomId) }
    }
}
