/*
 * Syncs profiles, then rooms, flushes the outbox, and only then starts realtime.
 */
package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository

internal suspend fun syncAndStartRealtime(repo: VibeRepository) {
    repo.syncProfiles()
    repo.syncRooms()
    repo.flushOutbox()
    repo.startRealtime()
}
