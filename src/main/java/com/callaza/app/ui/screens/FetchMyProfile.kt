package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository
import com.callaza.app.data.local.LocalProfile

/** One-shot read of the user's own profile. */
internal suspend fun fetchMyProfile(repo: VibeRepository): LocalProfile? = repo.getMyProfile()
