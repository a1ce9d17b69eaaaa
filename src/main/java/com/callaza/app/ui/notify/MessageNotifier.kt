package com.callaza.app.ui.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.callaza.app.MainActivity
import com.callaza.app.R

/**
 * Grouped chat notifications.
 * - One notification per conversation (notification ID from roomId)
 * - MessagingStyle with recent history + sender names
 * - Group summary with total unread count + badge
 * - Shows notification icon (status bar) + large icon (emblem)
 */
class MessageNotifier(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Channels exist only from API 26. Re-creating one with the same id keeps its existing
        // importance, so running this on each construction is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_ID, "Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "New chat message notifications"
                setShowBadge(true)
            }
            manager.createNotificationChannel(ch)
        }
    }

    fun hasPermission(): Boolean {
        // Below API 33, posting needs no runtime permission, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Show/update a notification for a specific room conversation.
     * @param roomId Room identifier (used for notification ID + pending intent request code)
     * @param roomName Display name for the conversation header
     * @param history Recent messages in this room (sender, text) pairs, newest last
     * @param totalUnread Total unread across ALL rooms (for summary badge)
     */
    fun notifyRoom(
        roomId: String,
        roomName: String,
        history: List<Pair<String, String>>,
        totalUnread: Int
    ) {
        if (!hasPermission()) return

        // Tap action: open MainActivity
        val tapIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code from roomId.hashCode() gives each room its own PendingIntent. Ids with
        // equal hashes share one.
        val pendingIntent = PendingIntent.getActivity(
            context, roomId.hashCode(), tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // MessagingStyle with recent conversation history
        val selfUser = Person.Builder().setName("You").build()
        val messagingStyle = NotificationCompat.MessagingStyle(selfUser)
            .setConversationTitle(roomName)

        // Add historic messages (last few for context)
        val now = System.currentTimeMillis()
        // At most the five newest pairs are shown. All share one timestamp, so their order comes
        // from the list.
        for ((sender, text) in history.takeLast(5)) {
            val senderPerson = Person.Builder().setName(sender).build()
            messagingStyle.addMessage(
                NotificationCompat.MessagingStyle.Message(text, now, senderPerson)
            )
        }

        // Large icon: project emblem
        val emblemBitmap = runCatching {
            // If decoding fails, the icon stays null and the notification is posted without it.
            BitmapFactory.decodeResource(context.resources, R.drawable.v_logo)
        }.getOrNull()

        // The group key must match the summary's for per-room notifications to bundle. setNumber
        // carries the total across all rooms, not this room's count.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_v)        // "V" for status bar
            .setColor(0xFF0B876E.toInt())              // accent color
            .setLargeIcon(emblemBitmap)                // project emblem in shade
            .setStyle(messagingStyle)
            .setContentTitle(roomName)
            .setContentText(history.lastOrNull()?.second ?: "New message")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setWhen(now)
            .setShowWhen(true)
            .setNumber(totalUnread)                    // app badge count
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setGroup("callaza_chats")
            .build()

        // The same roomId always gives the same id, so a new message replaces the room's
        // notification instead of adding one.
        manager.notify(roomId.hashCode(), notification)

        // Update the group summary
        updateSummary(totalUnread)
    }

    /**
     * Reposted on every room update so the badge follows the latest total.
     */
    private fun updateSummary(totalUnread: Int) {
        if (!hasPermission()) return
        val summary = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_v)
            .setColor(0xFF0B876E.toInt())
            .setGroup("callaza_chats")
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setNumber(totalUnread)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .build()
        // A fixed id means each call replaces the single summary.
        manager.notify("callaza_summary".hashCode(), summary)
    }

    fun clearAll() {
        // Removes every notification from this app, summary included.
        manager.cancelAll()
    }

    fun clearRoom(roomId: String) {
        // The summary and its count are left as they were.
        manager.cancel(roomId.hashCode())
    }

    companion object {
        const val CHANNEL_ID = "callaza_messages"
    }
}
