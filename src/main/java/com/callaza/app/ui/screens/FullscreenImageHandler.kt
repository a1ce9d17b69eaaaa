package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState

/** Internal lambda-wrapper that sets the fullscreen-image media path on tap. */
internal class FullscreenImageHandler(
    private val fullscreenImage: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(path: String) {
        // A later tap replaces the path; only one image is held.
        fullscreenImage.value = path
    }
}
