/*
 * Turns a millisecond duration into minutes and two-digit seconds, dropping any fraction; 1_999
 * gives "0:01".
 */
package com.callaza.app.ui.voice

/** m:ss clock for the player. */
fun formatVoiceTime(ms: Int): String {
    // Negative input clamps to 0, and minutes do not wrap. 75_000 gives "1:15" and 3_725_000 gives
    // "62:05".
    val s = (ms / 1000).coerceAtLeast(0)
    return "${s / 60}:${"%02d".format(s % 60)}"
}
