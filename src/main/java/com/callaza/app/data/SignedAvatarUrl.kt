/*
 * Turns a stored avatar path into a signed URL, checking the cache first and fetching only when
 * online.
 */
package com.callaza.app.data

internal suspend fun VibeRepository.avatarUrlFor(path: String?): String? {
    val raw = path ?: return null
    if (raw.isBlank()) return null
    signedUrlCache[raw]?.let { return it }
    if (!isOnline()) return null
    val url = api.getSignedUrl(raw) ?: return null
    signedUrlCache.put(raw, url)
    return url
}
