/*
 * Keeps the dark flag in Compose state, so composables that read isDark recompose when it changes;
 * until init() runs, isDark reads false.
 */
package com.callaza.app.ui.theme

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/** Global light/dark toggle, persisted in SharedPreferences. */
object VibeThemeState {
    private val darkState = mutableStateOf(false)

    val isDark: Boolean get() = darkState.value

    fun init(context: Context) {
        darkState.value = context.getSharedPreferences("callaza", Context.MODE_PRIVATE)
            .getBoolean("dark_mode", false)
    }

    fun setDark(context: Context, dark: Boolean) {
        // The state is set before the write, so the UI switches at once while apply() saves in the
        // background.
        darkState.value = dark
        context.getSharedPreferences("callaza", Context.MODE_PRIVATE)
            .edit().putBoolean("dark_mode", dark).apply()
    }
}
