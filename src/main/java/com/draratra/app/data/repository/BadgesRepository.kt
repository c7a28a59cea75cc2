/*
 * Fetches the user's own badges and the full badge catalogue. Each response's achievements list is
 * taken out inside safeCall, so callers get an ApiResult holding a plain BadgeDto list.
 */
package com.draratra.app.data.repository

import com.squareup.moshi.JsonAdapter
import com.draratra.app.data.remote.ApiService
import com.draratra.app.data.remote.dto.BadgeDto
import com.draratra.app.data.remote.dto.ErrorEnvelope
import com.draratra.app.util.ApiResult
import com.draratra.app.util.safeCall

class BadgesRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    suspend fun mine(): ApiResult<List<BadgeDto>> =
        safeCall(errorAdapter) { api.myBadges().achievements }

    suspend fun all(): ApiResult<List<BadgeDto>> =
        safeCall(errorAdapter) { api.allBadges().achievements }
}
