/*
 * Exercises the list, challenge, offline-area and settings screens, and PackManager installs,
 * against the stub server. Each test first resets and signs up a fresh account. Data is seeded
 * through the ServiceLocator repositories before launch, and results are checked on screen, in
 * AppPrefs, in PackStore files and in started intents. One pack test points the stub at copied
 * files through a system property and clears it afterwards.
 */
package com.draratra.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draratra.app.data.pack.PackManager
import com.draratra.app.data.remote.dto.CreateWalkRequest
import com.draratra.app.di.ServiceLocator
import com.draratra.app.util.ApiResult
import com.draratra.stubserver.StubServer
import java.io.File
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule val compose = appComposeRule()

    private val app = ApplicationProvider.getApplicationContext<DraratraApp>()

    @Before fun setUp() {
        TestSupport.reset()
        TestSupport.signUp()
    }

    /**
     * Logs a walk dated the first of the current month at noon UTC, so it counts towards this
     * month's totals.
     */
    private fun logWalk(metres: Double, loop: Boolean) = runBlocking {
        ServiceLocator.walksRepository.create(
            CreateWalkRequest("Walk", YearMonth.now().toString() + "-01T12:00:00Z", metres, 40.0, 40.0, 3600, "recorded", loop, null),
        )
    }

    /**
     * Clicks a tab, then, if a row text is given, waits for it, scrolls to it and clicks it.
     */
    private fun open(tab: String, then: String? = null) {
        compose.onNodeWithText(tab).performClick()
        then?.let { compose.waitForText(it).also { _ -> compose.onNodeWithText(it).performScrollTo().performClick() } }
    }

    @Test fun listsShowTheirItemsOrTheirEmptyState() {
        // Asks the server for 5000 m loops from a fixed point and saves the first one under a
        // known name.
        val route = (runBlocking { ServiceLocator.generationRepository.generate(52.77, -1.2, 5000.0, null) } as ApiResult.Success).data.routes[0]
        runBlocking { ServiceLocator.generationRepository.save(route, "Beacon loop", null, null) }
        ActivityScenario.launch(MainActivity::class.java).use {
            open("Walks")
            // No walks were logged, so Walks shows its empty state while Saved lists the route.
            compose.waitForText("No walks yet")
            open("Saved")
            compose.waitForText("Beacon loop")
        }
    }

    @Test fun challengesAndBadgesCountTheWalksAndExploredPlaces() {
        logWalk(10_000.0, loop = true)
        logWalk(12_000.0, loop = false)
        ServiceLocator.appPrefs.setExplored("somewhere", true)
        val allBadges = (runBlocking { ServiceLocator.badgesRepository.all() } as ApiResult.Success).data.size
        ActivityScenario.launch(MainActivity::class.java).use {
            open("Challenges")
            // Counts the two walks logged this month and the one place marked explored before
            // launch.
            compose.waitForText("2 walks this month · 1 place explored")
            // 10000 m plus 12000 m is 22000 m, about 13.67 mi, shown as 13.7 mi.
            compose.onNodeWithText("13.7 mi of 26.2 mi").assertExists()
            // 13.7 mi done plus 46.3 mi to go puts the next stop at 60 mi.
            compose.onNodeWithText("Next stop Bodmin Moor — 46.3 mi to go.", substring = true).assertExists()
            compose.onNodeWithText("See your badges").performScrollTo().performClick()
            compose.waitForText("2 of ${allBadges + 4} earned")
            compose.onNodeWithText("1 of 5 places").assertExists()
        }
    }

    @Test fun offlineAreasDownloadUseAndFixTheSamplePack() {
        ActivityScenario.launch(MainActivity::class.java).use {
            open("Settings", "Manage offline areas")
            compose.waitForText("Charnwood Forest")
            compose.onNodeWithText("Download").performClick()
            // Downloading and installing can take longer than the default wait.
            compose.waitForText("✓ In use", 10_000)
        }
        // Finishing the download makes the pack active and installs its routing data.
        val id = ServiceLocator.appPrefs.activeRegionPackId!!
        assertTrue(ServiceLocator.packStore.isRoutingInstalled(id))
        // Clearing the active pack brings back its Use button, which must make the pack active
        // again.
        ServiceLocator.appPrefs.activeRegionPackId = null
        ActivityScenario.launch(MainActivity::class.java).use {
            open("Settings", "Manage offline areas")
            compose.waitForText("Use")
            compose.onNodeWithText("Use").performClick()
            compose.onNodeWithText("✓ In use").assertExists()
        }
        assertEquals(id, ServiceLocator.appPrefs.activeRegionPackId)
        // With the places file deleted, the install is incomplete and the screen offers to fix it.
        ServiceLocator.packStore.places(id).delete()
        ActivityScenario.launch(MainActivity::class.java).use {
            open("Settings", "Manage offline areas")
            compose.waitForText("Fix install")
        }
    }

    @Test fun aFailedPackDownloadSaysWhy() = runBlocking {
        val pack = (ServiceLocator.regionPacksRepository.list() as ApiResult.Success).data.first()
        var failed: String? = null
        // A copy whose meta URL the stub does not serve, so the install must fail.
        val ok = ServiceLocator.packManager.install(pack.copy(id = "gone", metaUrl = StubServer.start() + "packs/gone/meta.json")) {
            // The progress callback reports the failure's message, kept for the check below.
            if (it is PackManager.Progress.Failed) failed = it.message
        }
        assertFalse(ok)
        assertTrue(failed!!.startsWith("HTTP 404"))
    }

    @Test fun aPackWhoseAccessLandHasNoUrlGetsTheDefaultFile() = runBlocking {
        // Copies the stub's pack files into the cache, so one meta.json can be edited without
        // touching the originals.
        val packs = File(app.cacheDir, "packs").apply { deleteRecursively() }
        File("stubs/server/packs").copyRecursively(packs)
        val meta = File(packs, "charnwood/meta.json")
        // Drops the access-land URL, leaving an empty object for that entry.
        meta.writeText(meta.readText().replace("{\"url\": \"access-land.geojson\"}", "{}"))
        // Makes the stub serve packs from the copy; it is cleared in finally so later tests see
        // the normal files.
        System.setProperty("stub.packsDir", packs.path)
        try {
            val pack = (ServiceLocator.regionPacksRepository.list() as ApiResult.Success).data.first()
            assertTrue(ServiceLocator.packManager.install(pack) {})
            // With no URL given, the install must still fetch access-land.geojson from beside the
            // meta file.
            assertEquals(File(packs, "charnwood/access-land.geojson").readText(), ServiceLocator.packStore.accessLand(pack.id).readText())
        } finally {
            System.clearProperty("stub.packsDir")
        }
    }

    @Test fun settingsSwitchUnitsCheckUpdatesExportAndSignOut() {
        // The stub reports build 4 as the latest; reset sets it back to 3.
        StubServer.latestVersionCode = 4
        ActivityScenario.launch(MainActivity::class.java).use {
            open("Settings")
            compose.onNodeWithText("Kilometres").performClick()
            assertEquals("metric", ServiceLocator.appPrefs.units)
            compose.onNodeWithText("Kilometres").assertIsSelected()
            compose.onNodeWithText("Miles").assertIsNotSelected()
            // The unit choice must also reach the server, checked by reading the user profile
            // back.
            compose.waitUntil(5_000) {
                (runBlocking { ServiceLocator.authRepository.refreshMe() } as ApiResult.Success).data.user.unitsPref == "metric"
            }

            compose.onNodeWithText("Check for updates").performScrollTo().performClick()
            compose.waitForText("An update is available (build 4).")

            compose.onNodeWithText("Export my data").performScrollTo().performClick()
            // The export is shared through a chooser intent; the wait covers the time until it is
            // started.
            compose.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The shared file goes out through the app's FileProvider authority.
            assertEquals("com.draratra.app.fileprovider", uri.authority)
            assertTrue(File(app.cacheDir, "exports/draratra-export.json").readText().contains("\"walks\""))

            compose.onNodeWithText("Sign out").performScrollTo().performClick()
            compose.waitForText("Create an account")
            assertFalse(ServiceLocator.tokenStore.isLoggedIn())
        }
    }
}
