/*
 * Only forwards to flushOutbox and returns whatever it returns.
 */
package com.callaza.app.data

internal suspend fun VibeRepository.sendMessageFlush() = flushOutbox()
