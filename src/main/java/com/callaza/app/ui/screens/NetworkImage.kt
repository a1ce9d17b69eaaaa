/*
 * Loads a bitmap from a URL into Compose state and draws it, showing a caller-supplied fallback
 * composable until a decoded image is available.
 */
package com.callaza.app.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/** The image at [url], loaded off the main thread; [fallback] shows while there is no URL or no image. */
@Composable
fun NetworkImage(
    url: String?,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    contentScale: ContentScale? = null,
    fallback: @Composable () -> Unit,
) {
    // A new url cancels the running load and starts another, but the remembered value is not
    // reset, so the old image stays until this block assigns; a null url assigns null at once.
    val image by produceState<ImageBitmap?>(null, url) {
        value = url?.let { u ->
            // Any network or decode failure leaves the fallback in place.
            withContext(Dispatchers.IO) {
                // decodeStream yields null for bytes it cannot decode, and the ?. chain carries
                // that null through.
                runCatching { URL(u).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
            }
        }
    }
    // Copied to a local because a delegated property cannot be smart-cast to non-null.
    val img = image
    // A null contentScale means Crop.
    if (img != null) Image(img, contentDescription, modifier, contentScale = contentScale ?: ContentScale.Crop) else fallback()
}
