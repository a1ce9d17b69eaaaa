package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.callaza.app.data.VibeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun signInSubmit(repo: VibeRepository, emailValue: MutableState<String>, passwordValue: MutableState<String>, busy: MutableState<Boolean>, scope: CoroutineScope, onLoggedIn: () -> Unit, error: MutableState<String?>) {
                    // Email is trimmed but the password is sent as typed; any thrown error becomes
                    // a failed Result.
                    val r = withContext(Dispatchers.IO) { runCatching { repo.api.signIn(emailValue.value.trim(), passwordValue.value) } }
                    busy.value = false
                    r.onSuccess {
                        // Redeem a previously verified token, then sync in the background.
                        scope.launch(Dispatchers.IO) {
                            // The token is cleared only once redeemed; a failed redeem keeps it for
                            // the next sign-in.
                            pendingToken?.let { t -> runCatching { repo.api.redeemToken(t) }.onSuccess { pendingToken = null } }
                            repo.syncProfiles(); repo.syncRooms(); repo.flushOutbox()
                        }
                        onLoggedIn()
                    }.onFailure { error.value = "Could not sign in — check your email and password." }
}
