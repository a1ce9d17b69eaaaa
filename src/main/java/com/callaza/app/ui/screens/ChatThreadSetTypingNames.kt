/*
 * Replaces the typing-name state with the given list, dropping earlier entries.
 */
package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState

suspend fun chatThreadSetTypingNames(
    names: List<String>,
    typingNames: MutableState<List<String>>,
) {
    typingNames.value = names
}
