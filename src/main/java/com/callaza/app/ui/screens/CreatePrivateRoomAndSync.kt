/*
 * Creates a private room with no members, then re-syncs the room list.
 */
package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository

internal suspend fun createPrivateRoomAndSync(repository: VibeRepository, name: String) {
    repository.createPrivateRoom(name, emptyList())
    repository.syncRooms()
}
