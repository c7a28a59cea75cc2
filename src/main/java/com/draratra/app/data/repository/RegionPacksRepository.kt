/*
 * Fetches region packs through ApiService, wrapped by safeCall with the ErrorEnvelope adapter, and
 * hands callers an ApiResult.
 */
package com.draratra.app.data.repository

import com.squareup.moshi.JsonAdapter
import com.draratra.app.data.remote.ApiService
import com.draratra.app.data.remote.dto.ErrorEnvelope
import com.draratra.app.data.remote.dto.RegionPackDto
import com.draratra.app.util.ApiResult
import com.draratra.app.util.safeCall

class RegionPacksRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    /**
     * Only the regionPacks list is kept from the response.
     */
    suspend fun list(): ApiResult<List<RegionPackDto>> =
        safeCall(errorAdapter) { api.regionPacks().regionPacks }
}
