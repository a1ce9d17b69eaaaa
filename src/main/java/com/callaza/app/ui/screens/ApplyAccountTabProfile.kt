/*
 * Copies a profile and avatar URL into Compose state holders for the account tab.
 */
package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.callaza.app.data.local.LocalProfile

internal suspend fun applyAccountTabProfile(
    profile: LocalProfile?,
    url: String,
    name: MutableState<String>,
    status: MutableState<String?>,
    bio: MutableState<String?>,
    avatarUrl: MutableState<String>,
) {
    // A null profile gives an empty name and null status and bio.
    name.value = profile?.displayName.orEmpty()
    status.value = profile?.customStatus
    bio.value = profile?.bio
    avatarUrl.value = url
}
