package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository

/**
 * Static access to the [VibeRepository] for loading attachment images.
 */
object AttachmentImageRepoHolder {
    /**
     * Stays null until something assigns it, so every reader must handle null.
     */
    var repo: VibeRepository? = null
}
