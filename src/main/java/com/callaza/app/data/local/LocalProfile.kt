package com.callaza.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached profile of a known user: display name, avatar and optional profile fields.
 */
@Entity(tableName = "profiles")
data class LocalProfile(
    @PrimaryKey val id: String,
    val displayName: String,
    val avatarUrl: String?,
    val bio: String? = null,
    val customStatus: String? = null,
)
