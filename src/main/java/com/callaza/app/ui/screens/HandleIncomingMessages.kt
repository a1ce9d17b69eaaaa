package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository
import com.callaza.app.ui.notify.MessageNotifier

internal suspend fun handleIncomingMessages(
    repo: VibeRepository,
    roomId: String,
    notifier: MessageNotifier,
) {
    // Messages are synced even for the open room, before the early return.
    repo.syncMessages(roomId)
    // The room being viewed needs no unread bump or notification
    if (repo.currentOpenRoom == roomId) return
    repo.bumpUnreadIfNeeded(roomId)
    repo.notifyIfNeeded(roomId, notifier)
}
