/*
 * Keeps auth tokens and the display name in their own private SharedPreferences file, apart from
 * app settings.
 */
package com.draratra.app.data.local

import android.content.Context

/** The signed-in user's tokens and display name, kept in SharedPreferences. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("draratra_auth", Context.MODE_PRIVATE)

    val accessToken: String? get() = prefs.getString("access_token", null)
    val refreshToken: String? get() = prefs.getString("refresh_token", null)

    var displayName: String?
        get() = prefs.getString("display_name", null)
        set(value) = prefs.edit().putString("display_name", value).apply()

    /**
     * Sign-in state rests on the refresh token alone, so a missing access token still counts as
     * logged in.
     */
    fun isLoggedIn(): Boolean = refreshToken != null

    fun saveTokens(access: String, refresh: String) {
        prefs.edit().putString("access_token", access).putString("refresh_token", refresh).apply()
    }

    fun clear() = prefs.edit().clear().apply()
}
