/*
 * Fetches a URL for a path from the shared attachment repository, then sets it on the main
 * dispatcher.
 */
package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun audioRowFetchUrl(path: String, signed: MutableState<String?>) {
    // Null when no repository is held.
    val u = AttachmentImageRepoHolder.repo?.attachmentUrlFor(path)
    withContext(Dispatchers.Main) { signed.value = u }
}
