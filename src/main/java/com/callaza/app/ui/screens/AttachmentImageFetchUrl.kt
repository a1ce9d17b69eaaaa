/*
 * Looks up a URL for an attachment path, then stores it in Compose state on the main dispatcher.
 */
package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun attachmentImageFetchUrl(path: String, signed: MutableState<String?>) {
    // Null whenever no repository is held.
    val u = AttachmentImageRepoHolder.repo?.attachmentUrlFor(path)
    withContext(Dispatchers.Main) { signed.value = u }
}
