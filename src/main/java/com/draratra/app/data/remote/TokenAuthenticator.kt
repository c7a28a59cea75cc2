/*
 * Renews tokens after a 401. It posts the refresh token to auth/refresh on a separate client,
 * saves the new pair and returns the failed request with the new bearer header. Returning null
 * makes OkHttp deliver the 401. Renewal is serialised on the instance, so concurrent 401s refresh
 * only once.
 */
package com.draratra.app.data.remote

import com.draratra.app.data.local.TokenStore
import com.draratra.app.data.remote.dto.AuthResponse
import com.draratra.app.data.remote.dto.RefreshRequest
import com.squareup.moshi.Moshi
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

/**
 * On a 401, renews the tokens once with the refresh token through the bare client, stores them
 * and retries the request. When renewal fails, the 401 stands.
 */
class TokenAuthenticator(
    private val tokenStore: TokenStore,
    private val baseUrl: String,
    private val refreshClient: OkHttpClient,
    private val moshi: Moshi,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        // priorResponse is set when this request was already a retry, so a second 401 stops here
        // instead of refreshing again.
        if (response.priorResponse != null) return null
        synchronized(this) {
            // Strips the prefix to compare the token the failed request carried with the stored
            // one.
            val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
            val current = tokenStore.accessToken
            // Another call renewed the tokens meanwhile: retry with the new one.
            if (current != null && sent != null && current != sent) return withToken(response, current)
            val refresh = tokenStore.refreshToken ?: return null
            val body = moshi.adapter(RefreshRequest::class.java).toJson(RefreshRequest(refresh))
                .toRequestBody("application/json".toMediaType())
            // A network error, a non-2xx status, an empty body or unparseable JSON all yield null
            // and leave the stored tokens untouched.
            val renewed = runCatching {
                refreshClient.newCall(Request.Builder().url(baseUrl + "auth/refresh").post(body).build())
                    .execute().use { r ->
                        if (r.isSuccessful) r.body?.string()?.let(moshi.adapter(AuthResponse::class.java)::fromJson) else null
                    }
            }.getOrNull() ?: return null
            tokenStore.saveTokens(renewed.accessToken, renewed.refreshToken)
            return withToken(response, renewed.accessToken)
        }
    }

    private fun withToken(response: Response, token: String): Request =
        response.request.newBuilder().header("Authorization", "Bearer $token").build()
}
