/*
 * Builds request bodies for route generation and saving from caller inputs and sends them through
 * ApiService, running each call inside safeCall with the ErrorEnvelope adapter so callers get an
 * ApiResult rather than the raw response.
 */
package com.draratra.app.data.repository

import com.squareup.moshi.JsonAdapter
import com.draratra.app.data.remote.ApiService
import com.draratra.app.data.remote.dto.ErrorEnvelope
import com.draratra.app.data.remote.dto.GenerateRequest
import com.draratra.app.data.remote.dto.GenerateResponse
import com.draratra.app.data.remote.dto.GeneratedRouteDto
import com.draratra.app.data.remote.dto.SaveRouteRequest
import com.draratra.app.util.ApiResult
import com.draratra.app.util.safeCall

class GenerationRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    /**
     * count falls back to 3 when omitted, and a null maxGradientPercent is put into the request as
     * null unchanged.
     */
    suspend fun generate(
        lat: Double,
        lon: Double,
        targetDistanceM: Double,
        maxGradientPercent: Double?,
        count: Int = 3,
    ): ApiResult<GenerateResponse> =
        safeCall(errorAdapter) {
            api.generate(GenerateRequest(lat, lon, targetDistanceM, maxGradientPercent, count))
        }

    suspend fun save(
        route: GeneratedRouteDto,
        name: String,
        provenance: String?,
        regionPackId: String?,
    ): ApiResult<Unit> =
        safeCall(errorAdapter) {
            // Geometry, distance, ascent, start point and gradient profile are copied field by
            // field from the generated route, while name, provenance and regionPackId come from
            // the caller.
            api.saveRoute(
                SaveRouteRequest(
                    name = name,
                    geometry = route.geometry,
                    distanceM = route.distanceM,
                    ascentM = route.ascentM,
                    startLat = route.startLat,
                    startLon = route.startLon,
                    gradientProfile = route.gradientProfile,
                    provenance = provenance,
                    regionPackId = regionPackId,
                ),
            )
        }
}
