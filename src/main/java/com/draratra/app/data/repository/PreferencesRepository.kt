/*
 * Sends the chosen units preference to the server through ApiService, wrapped by safeCall into an
 * ApiResult.
 */
package com.draratra.app.data.repository

import com.squareup.moshi.JsonAdapter
import com.draratra.app.data.remote.ApiService
import com.draratra.app.data.remote.dto.ErrorEnvelope
import com.draratra.app.data.remote.dto.PreferencesUpdateRequest
import com.draratra.app.util.ApiResult
import com.draratra.app.util.safeCall

class PreferencesRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    /**
     * The trailing Unit makes the block's value Unit whatever updatePreferences returns, matching
     * the declared ApiResult<Unit>.
     */
    suspend fun setUnits(units: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.updatePreferences(PreferencesUpdateRequest(units)); Unit }
}
