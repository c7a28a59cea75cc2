/*
 * Lists walks and creates new ones through ApiService, running each call inside safeCall with the
 * shared ErrorEnvelope adapter so results reach callers as ApiResult values.
 */
package com.draratra.app.data.repository

import com.squareup.moshi.JsonAdapter
import com.draratra.app.data.remote.ApiService
import com.draratra.app.data.remote.dto.CreateWalkRequest
import com.draratra.app.data.remote.dto.CreateWalkResponse
import com.draratra.app.data.remote.dto.ErrorEnvelope
import com.draratra.app.data.remote.dto.WalkDto
import com.draratra.app.util.ApiResult
import com.draratra.app.util.safeCall

class WalksRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    /**
     * Only the walks list is kept from the response.
     */
    suspend fun list(): ApiResult<List<WalkDto>> =
        safeCall(errorAdapter) { api.walks().walks }

    /**
     * The caller's request body is sent unchanged and the whole response is returned.
     */
    suspend fun create(body: CreateWalkRequest): ApiResult<CreateWalkResponse> =
        safeCall(errorAdapter) { api.createWalk(body) }
}
