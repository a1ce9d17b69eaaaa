package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState

/** Close the save (and its progress UI), then report. */
internal suspend fun finishSave(
    ok: Boolean,
    onSaved: () -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Cleared on both outcomes, before onSaved or the error message runs.
    saving.value = false
    if (ok) onSaved() else error.value = "Couldn't save — check your connection and try again."
}
