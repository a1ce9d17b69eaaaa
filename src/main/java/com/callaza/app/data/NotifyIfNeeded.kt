package com.callaza.app.data

import com.callaza.app.ui.notify.MessageNotifier

/**
 * Shows a system notification for the latest message in a room. Does nothing
 * without notification permission, when the preference is off, or when the
 * message is our own.
 */
internal suspend fun VibeRepository.notifyIfNeeded(notifier: MessageNotifier, roomId: String) {
    try {
        if (!notifier.hasPermission()) return
        // A missing "notif" preference counts as enabled.
        if (!appContext.getSharedPreferences("callaza", 0).getBoolean("notif", true)) return
        // Without a signed-in user id, own messages can't be told apart, so nothing is shown.
        val uid = userId ?: return
        val msg = db.messageDao().latestInRoom(roomId) ?: return
        if (msg.userId == uid) return                       // own message
        val roomName = db.roomDao().getRoomName(roomId) ?: "CallaZa"
        val preview = when {
            // Non-blank text wins over the type label; the preview is capped at 120 characters.
            msg.body?.isNotBlank() == true -> msg.body!!.take(120)
            msg.type == "image" -> "📷 Photo"
            msg.type == "audio" -> "🎤 Voice message"
            else -> "New message"
        }
        // Only the latest message is passed, together with the total unread count.
        notifier.notifyRoom(roomId, roomName, listOf(msg.senderName to preview), db.roomDao().totalUnread())
    } catch (e: Exception) {
        // notification errors are ignored
    }
}
