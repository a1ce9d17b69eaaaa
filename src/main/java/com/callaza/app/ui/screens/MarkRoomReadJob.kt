/*
 * Wraps one repository call that marks a room read, with the room fixed when the object is built,
 * so a coroutine can simply run it.
 */
package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository

/** Internal coroutine body that marks the room read. */
internal class MarkRoomReadJob(
    private val repo: VibeRepository,
    private val roomId: String,
) {
    suspend fun run() {
        // A single call with no retry; any exception propagates to the caller.
        repo.markRoomRead(roomId)
    }
}
