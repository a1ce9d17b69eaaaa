package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository

private suspend fun signOutFromApi(repo: VibeRepository) {
    // Only the API sign-out runs; this function clears nothing locally itself.
    repo.api.signOut()
}
