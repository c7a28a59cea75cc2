package com.draratra.app

import android.content.SharedPreferences
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.draratra.app.data.local.AppPrefs
import com.draratra.app.data.repository.PlanStart
import com.draratra.app.data.repository.RouteHolder
import com.draratra.app.di.ServiceLocator
import com.draratra.app.util.ApiResult
import com.draratra.app.walk.WalkRecorder
import com.draratra.stubserver.StubServer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking

/**
 * Points the app at the stand-in API server and gives each test a clean start. ServiceLocator's
 * singletons outlive a test under Robolectric, so their state is cleared here instead.
 */
object TestSupport {
    private val users = AtomicInteger()

    init {
        System.setProperty("draratra.apiBaseUrl", StubServer.start())
    }

    fun reset() {
        ServiceLocator.tokenStore.clear()
        val prefs = AppPrefs::class.java.getDeclaredField("prefs").apply { isAccessible = true }
        (prefs.get(ServiceLocator.appPrefs) as SharedPreferences).edit().clear().commit()
        ServiceLocator.packStore.dir("x").parentFile!!.deleteRecursively()
        WalkRecorder.reset()
        RouteHolder.routes = emptyList()
        RouteHolder.provenance = null
        PlanStart.clear()
        StubServer.latestVersionCode = 3
    }

    /** Registers a new account (signed in) past the welcome screen; returns its username. */
    fun signUp(): String = runBlocking {
        val name = "walker${System.nanoTime() % 100000}_${users.incrementAndGet()}"
        check(ServiceLocator.authRepository.register(name, "green-hills") is ApiResult.Success)
        ServiceLocator.appPrefs.onboardingSeen = true
        name
    }

    /** Installs the server's sample pack through PackManager and makes it active; returns its id. */
    fun installSamplePack(): String = runBlocking {
        val pack = (ServiceLocator.regionPacksRepository.list() as ApiResult.Success).data.first()
        check(ServiceLocator.packManager.install(pack) {})
        ServiceLocator.appPrefs.activeRegionPackId = pack.id
        pack.id
    }
}

/** Waits until some node shows [text] (substring), e.g. after a server call. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 5_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** The compose rule for launching the app; its coroutines resume on the main thread, as in the app. */
fun appComposeRule() = createEmptyComposeRule()
