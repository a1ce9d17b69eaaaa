package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository

/**
 * Acceso estático al [VibeRepository] para cargar imágenes de attachments.
 */
object AttachmentImageRepoHolder {
    /**
     * Stays null until something assigns it, so every reader must handle null.
     */
    var repo: VibeRepository? = null
}
