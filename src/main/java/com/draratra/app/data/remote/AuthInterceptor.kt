/*
 * Attaches the stored access token as a bearer header, reading it fresh on every request so a
 * renewed token is used at once.
 */
package com.draratra.app.data.remote

import com.draratra.app.data.local.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

/** Adds the bearer access token to requests for the API host only. */
class AuthInterceptor(
    private val tokenStore: TokenStore,
    private val apiHost: String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = tokenStore.accessToken
        // A request that already sets Authorization keeps its own header.
        if (token == null || request.url.host != apiHost || request.header("Authorization") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
    }
}
