/*
 * Wraps two ApiService calls in safeCall with the shared error adapter, so the version lookup and
 * the raw JSON export each come back as an ApiResult.
 */
package com.draratra.app.data.repository

import com.squareup.moshi.JsonAdapter
import com.draratra.app.data.remote.ApiService
import com.draratra.app.data.remote.dto.AppVersionResponse
import com.draratra.app.data.remote.dto.ErrorEnvelope
import com.draratra.app.util.ApiResult
import com.draratra.app.util.safeCall

class AppInfoRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    /**
     * Returns the parsed version response unchanged; any failure is handled by safeCall.
     */
    suspend fun version(): ApiResult<AppVersionResponse> =
        safeCall(errorAdapter) { api.appVersion() }

    /** Fetches the raw JSON export string (safeCall-wrapped). */
    suspend fun exportJson(): ApiResult<String> =
        safeCall(errorAdapter) { api.export().string() }
}
