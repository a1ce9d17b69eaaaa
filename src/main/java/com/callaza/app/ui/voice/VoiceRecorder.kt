package com.callaza.app.ui.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Wraps MediaRecorder for voice messages, recording AAC in an MPEG-4 (.m4a)
 * container. start() begins capture, stop() finalises and returns the file +
 * duration, cancel() discards.
 */
class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var outFile: File? = null
    private var startMs: Long = 0

    /** Begin recording to a temp file. Returns false if recorder setup fails. */
    @Suppress("DEPRECATION")
    fun start(): Boolean {
        return try {
            // A timestamped name in cacheDir gives each start its own file.
            val file = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
            outFile = file
            // The constructor that takes a Context exists from API 31. The no-arg one is
            // deprecated there, hence the suppression.
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                MediaRecorder()
            }
            // Held at once, so a failing setup below still releases it in cleanup().
            recorder = r
            // MediaRecorder requires this order: source, format, encoder, settings and output
            // file, then prepare and start. Otherwise it throws IllegalStateException.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            startMs = System.currentTimeMillis()
            true
        } catch (_: Exception) {
            cleanup()
            false
        }
    }

    /**
     * Stop and finalise. Returns the recorded file + duration in seconds, or
     * null if nothing usable was captured.
     */
    fun stop(): Result? {
        val r = recorder ?: return null
        return try {
            // stop() throws if no valid audio was captured, for example right after start. That
            // path returns null.
            r.stop()
            // Wall-clock time truncated to whole seconds with a minimum of 1. Both 1.8 s and 0.4 s
            // give 1.
            val dur = ((System.currentTimeMillis() - startMs) / 1000).toInt().coerceAtLeast(1)
            val f = outFile
            cleanup()
            if (f != null && f.exists() && f.length() > 0) Result(f, dur) else null
        } catch (_: Exception) {
            cleanup()
            null
        }
    }

    /** Abort capture and discard the file. */
    fun cancel() {
        try {
            recorder?.stop()
        } catch (_: Exception) {
        }
        cleanup()
        // The file is deleted only after release, so the recorder no longer writes to it.
        outFile?.delete()
        outFile = null
    }

    val isRecording: Boolean get() = recorder != null

    private fun cleanup() {
        try {
            recorder?.release()
        } catch (_: Exception) {
        }
        recorder = null
    }

    data class Result(val file: File, val durationSec: Int)
}
