package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository
import com.callaza.app.data.avatarUrlFor
import com.callaza.app.data.local.LocalProfile

/** Resolve the avatar URL for the profile's stored avatar reference. */
internal suspend fun avatarUrlOf(repo: VibeRepository, profile: LocalProfile): String =
    repo.avatarUrlFor(profile.avatarUrl).orEmpty()
