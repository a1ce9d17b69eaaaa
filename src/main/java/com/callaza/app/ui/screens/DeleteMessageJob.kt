package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository
import com.callaza.app.data.local.LocalMessage

/** Internal coroutine body that deletes a message and re-syncs the room on
 *  success.
 */
internal class DeleteMessageJob(
    private val repo: VibeRepository,
    private val msg: LocalMessage,
    private val roomId: String,
) {
    suspend fun run() {
        val ok = repo.deleteMessage(msg.id)
        // On a false result the room is not re-synced, and nothing reports the failure.
        if (ok) repo.syncMessages(roomId)
    }
}
