/*
 * Signs out through the repository's API client.
 */
package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository

internal suspend fun signOutFromApi(repo: VibeRepository) {
    repo.api.signOut()
}
