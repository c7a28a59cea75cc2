/*
 * Builds the app's shared objects on first use and wires storage, networking and repositories into
 * one graph. init must run before any property that needs the application context is first read,
 * because appContext is lateinit and throws until set. API calls, images and pack downloads all go
 * through one OkHttpClient, which adds auth through AuthInterceptor and answers auth challenges
 * through TokenAuthenticator. Every repository shares one ApiService and one adapter for error
 * bodies.
 */
package com.draratra.app.di

import android.content.Context

import coil.ImageLoader

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.draratra.app.BuildConfig
import com.draratra.app.data.local.AppPrefs
import com.draratra.app.data.local.TokenStore
import com.draratra.app.data.pack.PackManager
import com.draratra.app.data.pack.PackStore
import com.draratra.app.data.remote.ApiService
import com.draratra.app.data.remote.AuthInterceptor
import com.draratra.app.data.remote.TokenAuthenticator
import com.draratra.app.data.remote.dto.ErrorEnvelope
import com.draratra.app.data.repository.AppInfoRepository
import com.draratra.app.data.repository.AuthRepository
import com.draratra.app.data.repository.BadgesRepository
import com.draratra.app.data.repository.GenerationRepository
import com.draratra.app.data.repository.PreferencesRepository
import com.draratra.app.data.repository.RegionPacksRepository
import com.draratra.app.data.repository.SavedRoutesRepository
import com.draratra.app.data.repository.WalksRepository
import com.draratra.app.data.routing.OnDeviceRouter

import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Simple service locator providing lazily created app-wide singletons.
 */
object ServiceLocator {

    private lateinit var appContext: Context

    /**
     * Keeps the application context, not the caller's, so long-lived singletons never hold an
     * Activity. A later call swaps the context only for objects not yet created.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Read from the build config, so each build variant talks to its own server.
     */
    private val baseUrl: String
        get() = BuildConfig.API_BASE_URL

    val tokenStore: TokenStore by lazy { TokenStore(appContext) }

    val appPrefs: AppPrefs by lazy { AppPrefs(appContext) }

    val packStore: PackStore by lazy { PackStore(appContext) }

    val packManager: PackManager by lazy { PackManager(okHttpClient, packStore) }

    val onDeviceRouter: OnDeviceRouter by lazy { OnDeviceRouter(appContext, packStore) }

    private val moshi: Moshi by lazy {
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    }

    private val errorAdapter: JsonAdapter<ErrorEnvelope> by lazy {
        moshi.adapter(ErrorEnvelope::class.java)
    }

    private val apiHost: String by lazy {
        // Falls back to an empty string when the base URL does not parse as an HTTP URL, for
        // example a value with no scheme.
        baseUrl.toHttpUrlOrNull()?.host ?: ""
    }

    /** A bare client without the auth interceptor, used by TokenAuthenticator. */
    private val refreshClient: OkHttpClient by lazy {
        // Has no interceptor and no authenticator, so a refresh request cannot start another
        // refresh. It also uses shorter 20-second timeouts.
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * A single instance shared by Retrofit, PackManager and ImageLoader, so the auth header and
     * the challenge handling apply to all of their requests.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokenStore, apiHost))
            .authenticator(TokenAuthenticator(tokenStore, baseUrl, refreshClient, moshi))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Retrofit's build throws unless the base URL ends with a slash.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    private val api: ApiService by lazy { retrofit.create(ApiService::class.java) }

    /**
     * Uses the authenticated client, so image URLs get the same interceptor as API calls.
     */
    val imageLoader: ImageLoader by lazy {
        ImageLoader.Builder(appContext)
            .okHttpClient(okHttpClient)
            .build()
    }

    /**
     * Unlike the other repositories, it also gets the token store and app preferences.
     */
    val authRepository: AuthRepository by lazy {
        AuthRepository(api, tokenStore, appPrefs, errorAdapter)
    }

    val regionPacksRepository: RegionPacksRepository by lazy {
        RegionPacksRepository(api, errorAdapter)
    }

    val walksRepository: WalksRepository by lazy {
        WalksRepository(api, errorAdapter)
    }

    val savedRoutesRepository: SavedRoutesRepository by lazy {
        SavedRoutesRepository(api, errorAdapter)
    }

    val badgesRepository: BadgesRepository by lazy {
        BadgesRepository(api, errorAdapter)
    }

    val preferencesRepository: PreferencesRepository by lazy {
        PreferencesRepository(api, errorAdapter)
    }

    val appInfoRepository: AppInfoRepository by lazy {
        AppInfoRepository(api, errorAdapter)
    }

    val generationRepository: GenerationRepository by lazy {
        GenerationRepository(api, errorAdapter)
    }
}
