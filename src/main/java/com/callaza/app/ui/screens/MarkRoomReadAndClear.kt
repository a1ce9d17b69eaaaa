/*
 * Marks a room read, then clears its notification, both keyed by the room's id.
 */
package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository
import com.callaza.app.data.local.LocalRoom

internal suspend fun markRoomReadAndClear(repo: VibeRepository, room: LocalRoom) {
    repo.markRoomRead(room.id)
    repo.clearRoomNotification(room.id)
}
