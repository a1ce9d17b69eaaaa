/*
 * Creates an account, saves its trimmed name as the profile, redeems any pending token and returns
 * the user id inside a Result.
 */
package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.callaza.app.data.VibeRepository

internal suspend fun signUpAccount(repo: VibeRepository, emailValue: MutableState<String>, passwordValue: MutableState<String>, nameValue: MutableState<String>): Result<String> = runCatching {
            val (userId, needsConfirm) = repo.api.signUp(emailValue.value.trim(), passwordValue.value, nameValue.value.trim())
            if (needsConfirm) error("CONFIRM_EMAIL")
            repo.api.upsertProfile(userId, nameValue.value.trim())
            pendingToken?.let { 
                repo.api.redeemToken(it)
            }
            // A throw above skips this line, so the token survives a failed sign-up.
            pendingToken = null
            userId
}
