/*
 * Keeps the access token, refresh token and user id in private shared preferences, and save writes
 * all three in one edit.
 */
package com.callaza.app.data.remote

import android.content.Context
import androidx.core.content.edit

/** Persists the Supabase session locally (access + refresh token, user id). */
class AuthStore(context: Context) {
    private val prefs = context.getSharedPreferences("callaza_auth", Context.MODE_PRIVATE)

    fun save(access: String, refresh: String, userId: String) {
        prefs.edit {
            putString("access", access)
            putString("refresh", refresh)
            putString("uid", userId)
        }
    }

    fun accessToken(): String? = prefs.getString("access", null)
    fun refreshToken(): String? = prefs.getString("refresh", null)
    fun userId(): String? = prefs.getString("uid", null)
    /**
     * True only when both the user id and the access token are stored; the refresh token is not
     * checked.
     */
    fun isLoggedIn(): Boolean = userId() != null && accessToken() != null

    fun clear() = prefs.edit { clear() }
}
