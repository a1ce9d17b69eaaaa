package com.callaza.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/** Decodes the image behind [uri] into a bitmap, or null when it can't be opened or decoded. */
internal suspend fun loadLocalBitmap(context: Context, uri: Uri): Bitmap? = runCatching {
    // A null stream, undecodable data or any thrown error all end as null.
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
}.getOrNull()
