/*
 * Declares the backend endpoints as Retrofit suspend functions, with paths resolved against the
 * client's base URL. Each call converts its request object into the body and decodes the answer
 * into the matching response type. Failures surface as thrown exceptions from the suspend call,
 * not as return values.
 */
package com.draratra.app.data.remote

import com.draratra.app.data.remote.dto.AppVersionResponse
import com.draratra.app.data.remote.dto.AuthResponse
import com.draratra.app.data.remote.dto.BadgesResponse
import com.draratra.app.data.remote.dto.CreateWalkRequest
import com.draratra.app.data.remote.dto.CreateWalkResponse
import com.draratra.app.data.remote.dto.GenerateRequest
import com.draratra.app.data.remote.dto.GenerateResponse
import com.draratra.app.data.remote.dto.LoginRequest
import com.draratra.app.data.remote.dto.LogoutRequest
import com.draratra.app.data.remote.dto.MeResponse
import com.draratra.app.data.remote.dto.PreferencesUpdateRequest
import com.draratra.app.data.remote.dto.PreferencesUpdateResponse
import com.draratra.app.data.remote.dto.RegionPacksResponse
import com.draratra.app.data.remote.dto.RegisterRequest
import com.draratra.app.data.remote.dto.SaveRouteRequest
import com.draratra.app.data.remote.dto.SaveRouteResponse
import com.draratra.app.data.remote.dto.SavedRoutesResponse
import com.draratra.app.data.remote.dto.WalksResponse
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST

/** The backend API, relative to the base URL. Every call but register, login and refresh needs a token. */
interface ApiService {
    @POST("auth/register") suspend fun register(@Body body: RegisterRequest): AuthResponse
    @POST("auth/login") suspend fun login(@Body body: LoginRequest): AuthResponse
    /**
     * The Unit return means any response body is ignored; only success or a thrown HTTP error
     * matters.
     */
    @POST("auth/logout") suspend fun logout(@Body body: LogoutRequest): Unit
    @GET("me") suspend fun me(): MeResponse
    @PATCH("me/preferences") suspend fun updatePreferences(@Body body: PreferencesUpdateRequest): PreferencesUpdateResponse

    @GET("region-packs") suspend fun regionPacks(): RegionPacksResponse

    /**
     * Same path, two verbs: GET lists walks, POST creates one.
     */
    @GET("walks") suspend fun walks(): WalksResponse
    @POST("walks") suspend fun createWalk(@Body body: CreateWalkRequest): CreateWalkResponse

    @GET("saved-routes") suspend fun savedRoutes(): SavedRoutesResponse
    @POST("saved-routes") suspend fun saveRoute(@Body body: SaveRouteRequest): SaveRouteResponse

    /**
     * Both badge calls decode into BadgesResponse, so the full list and the caller's own list
     * arrive in the same shape.
     */
    @GET("badges") suspend fun allBadges(): BadgesResponse
    @GET("badges/mine") suspend fun myBadges(): BadgesResponse

    @POST("routes/generate") suspend fun generate(@Body body: GenerateRequest): GenerateResponse

    @GET("app/version") suspend fun appVersion(): AppVersionResponse
    /**
     * Returns the raw ResponseBody rather than a decoded type, so the caller reads the bytes
     * itself and must close the body.
     */
    @GET("export") suspend fun export(): ResponseBody
}
