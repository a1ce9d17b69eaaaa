/*
 * Checks the trimmed code off the main thread, then either keeps it as the pending token and opens
 * the create tab, or shows an error.
 */
package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.callaza.app.data.VibeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyToken(repo: VibeRepository, codeValue: MutableState<String>, busy: MutableState<Boolean>, error: MutableState<String?>, tab: MutableState<AuthTab>) {
                    // A thrown check is treated the same as an invalid token.
                    val ok = withContext(Dispatchers.IO) { runCatching { repo.api.checkToken(codeValue.value.trim()) }.getOrDefault(false) }
                    busy.value = false
                    if (ok) {
                        pendingToken = codeValue.value.trim()
                        tab.value = AuthTab.CREATE; error.value = "Token verified ✓ — now create your account."
                    } else error.value = "This token isn't valid. Check it and try again."
}
