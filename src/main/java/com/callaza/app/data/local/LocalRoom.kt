package com.callaza.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached room row with its last-message preview and unread count.
 */
@Entity(tableName = "rooms")
data class LocalRoom(
    @PrimaryKey val id: String,
    val name: String,
    val description: String?,
    val isPrivate: Boolean,
    val isDm: Boolean,
    val lastMessagePreview: String?,
    val lastMessageAt: Long,
    val unreadCount: Int = 0,
)
