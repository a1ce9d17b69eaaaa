package com.callaza.app.ui.voice

import android.media.MediaPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * In-app voice-message player (one at a time): play / pause / resume / stop,
 * publishing playingPath + positionMs + durationMs through [onChange].
 */
class VoicePlayer {
    private var player: MediaPlayer? = null
    private val scope = CoroutineScope(Dispatchers.Main)
    private var progressJob: Job? = null

    var playingPath: String? = null
        private set
    var isPlaying: Boolean = false
        private set
    var positionMs: Int = 0
        private set
    var durationMs: Int = 0
        private set

    /** Called whenever any state changes so the Compose layer can recompose. */
    var onChange: () -> Unit = {}

    private fun emit() = onChange()

    /**
     * Toggle a message's audio. `path` is the player key and `signedUrl` the
     * URL to stream. Toggling the active path pauses or resumes; another path
     * starts that one from the beginning.
     */
    fun toggle(path: String, signedUrl: String) {
        // playingPath is set only once the player is prepared, so tapping the same path while it
        // is still preparing starts it over.
        if (playingPath == path && player != null) {
            if (isPlaying) pause() else resume()
            return
        }
        stop()
        try {
            // Held at once, so stop() in the catch releases it if a later call throws.
            val mp = MediaPlayer()
            player = mp
            mp.setDataSource(signedUrl)
            mp.setOnPreparedListener {
                // duration can be -1 when a stream's length is unknown; clamping keeps it at least
                // 1.
                durationMs = it.duration.coerceAtLeast(1)
                it.start()
                isPlaying = true
                playingPath = path
                startProgress()
                emit()
            }
            // The player and playingPath are kept after completion, so toggling the same path
            // calls start() again from the beginning.
            mp.setOnCompletionListener {
                progressJob?.cancel()
                isPlaying = false
                positionMs = 0
                emit()
            }
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            mp.setOnErrorListener { _, _, _ ->
                stop()
                true
            }
            mp.prepareAsync()
        } catch (_: Exception) {
            stop()
        }
    }

    private fun startProgress() {
        progressJob?.cancel()
        // Polls every 250 ms on the main thread. It ends when player is null or currentPosition
        // throws.
        progressJob = scope.launch {
            while (true) {
                delay(250)
                val p = player ?: break
                try {
                    positionMs = p.currentPosition
                    emit()
                } catch (_: Exception) {
                    break
                }
            }
        }
    }

    private fun pause() {
        try {
            player?.pause()
        } catch (_: Exception) {
        }
        isPlaying = false
        progressJob?.cancel()
        emit()
    }

    private fun resume() {
        try {
            player?.start()
        } catch (_: Exception) {
        }
        isPlaying = true
        startProgress()
        emit()
    }

    /**
     * Runs before every new playback. Stop and release are wrapped separately, so a failing stop()
     * still releases.
     */
    fun stop() {
        progressJob?.cancel()
        progressJob = null
        try {
            player?.stop()
        } catch (_: Exception) {
        }
        try {
            player?.release()
        } catch (_: Exception) {
        }
        player = null
        playingPath = null
        isPlaying = false
        positionMs = 0
        durationMs = 0
        emit()
    }
}
