package com.callaza.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.callaza.app.data.VibeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read the picked photo from the device (no-op when none picked), then save all the
 * edited fields in one shot. Results are reported back to the main thread by [finishSave].
 */
internal suspend fun saveProfile(
    repo: VibeRepository,
    pickedUri: MutableState<Uri?>,
    context: Context,
    name: MutableState<String>,
    bio: MutableState<String>,
    status: MutableState<String>,
    onSaved: () -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    var photoBytes: ByteArray? = null
    var photoMime: String? = null
    var photoExt: String? = null
    pickedUri.value?.let { uri ->
        photoMime = context.contentResolver.getType(uri) ?: "image/jpeg"
        // photoMime is a captured var, so it can't be smart-cast; it is never null here.
        val mime = requireNotNull(photoMime)
        // The extension follows the MIME type, e.g. image/png gives png; anything unrecognised
        // becomes jpg.
        photoExt = when {
            mime.contains("png") -> "png"
            mime.contains("webp") -> "webp"
            else -> "jpg"
        }
        // A null stream leaves photoBytes null while the MIME type and extension stay set.
        photoBytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }
    val ok = repo.saveFullProfile(
        name.value,
        bio.value,
        status.value,
        photoBytes,
        photoMime,
        photoExt,
    )
    // Compose state is written on Main.
    withContext(Dispatchers.Main) { finishSave(ok, onSaved, saving, error) }
}
