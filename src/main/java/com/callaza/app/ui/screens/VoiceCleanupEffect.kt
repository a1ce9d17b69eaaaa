package com.callaza.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.callaza.app.ui.voice.VoicePlayer
import com.callaza.app.ui.voice.VoiceRecorder

/** Disposable-effect wrapper that stops the voice player and
 *  cancels any in-flight recording on dispose.
 */
class VoiceCleanupEffect(
    private val voicePlayer: VoicePlayer,
    private val voiceRecorder: VoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        // The player always stops first; cancel is called only while a recording is active.
        voicePlayer.stop(); if (voiceRecorder.isRecording) voiceRecorder.cancel()
    }
}
