/*
 * Runs registration, login, profile refresh and logout through ApiService, and copies the results
 * into TokenStore and AppPrefs. Register and login share onAuthed, which stores both tokens, the
 * display name and the units preference from the response. refreshMe updates only the name and
 * units. Every call except logout is wrapped in safeCall.
 */
package com.draratra.app.data.repository

import com.squareup.moshi.JsonAdapter
import com.draratra.app.data.local.AppPrefs
import com.draratra.app.data.local.TokenStore
import com.draratra.app.data.remote.ApiService
import com.draratra.app.data.remote.dto.ErrorEnvelope
import com.draratra.app.data.remote.dto.LoginRequest
import com.draratra.app.data.remote.dto.LogoutRequest
import com.draratra.app.data.remote.dto.MeResponse
import com.draratra.app.data.remote.dto.RegisterRequest
import com.draratra.app.util.ApiResult
import com.draratra.app.util.safeCall

class AuthRepository(
    private val api: ApiService,
    private val tokenStore: TokenStore,
    private val appPrefs: AppPrefs,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {

    suspend fun register(username: String, password: String): ApiResult<Unit> =
        safeCall(errorAdapter) {
            // The username is trimmed before it is sent, while the password goes exactly as typed.
            val res = api.register(RegisterRequest(username.trim(), password))
            onAuthed(res.accessToken, res.refreshToken, res.user.displayName, res.user.unitsPref)
        }

    suspend fun login(username: String, password: String): ApiResult<Unit> =
        safeCall(errorAdapter) {
            val res = api.login(LoginRequest(username.trim(), password))
            onAuthed(res.accessToken, res.refreshToken, res.user.displayName, res.user.unitsPref)
        }

    /** Refresh server-authoritative user fields (display name, units pref). */
    suspend fun refreshMe(): ApiResult<MeResponse> = safeCall(errorAdapter) {
        val me = api.me()
        tokenStore.displayName = me.user.displayName
        appPrefs.units = me.user.unitsPref
        me
    }

    /**
     * Server logout is best effort: any failure from the call is ignored, whether safeCall reports
     * it or it is thrown. Local state is cleared in every case, and no request is sent when no
     * refresh token is stored.
     */
    suspend fun logout() {
        val refresh = tokenStore.refreshToken
        if (refresh != null) {
            runCatching { safeCall(errorAdapter) { api.logout(LogoutRequest(refresh)) } }
        }
        tokenStore.clear()
    }

    private fun onAuthed(access: String, refresh: String, name: String, units: String) {
        tokenStore.saveTokens(access, refresh)
        tokenStore.displayName = name
        appPrefs.units = units
    }
}
