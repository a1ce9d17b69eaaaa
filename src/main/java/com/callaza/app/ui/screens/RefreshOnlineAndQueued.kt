/*
 * Syncs rooms and flushes the outbox before reading online status and queued count, so the state
 * shows values from after the flush.
 */
package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.callaza.app.data.VibeRepository

internal suspend fun refreshOnlineAndQueued(
    repo: VibeRepository,
    online: MutableState<Boolean>,
    queued: MutableState<Int>,
) {
    repo.syncRooms()
    repo.flushOutbox()
    online.value = repo.isOnline()
    queued.value = repo.queuedCount()
}
