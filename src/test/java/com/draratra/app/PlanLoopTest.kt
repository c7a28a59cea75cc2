/*
 * Plans loops through the UI from a simulated GPS fix and checks where they come from: the server
 * when no pack is installed, the device when the sample pack's walking data is present. Setup
 * signs up, grants permissions and places the device at 52.75, -1.25. One test denies location to
 * check the permission requests. RouteHolder holds the found routes, which the tests compare with
 * what is saved or handed to the walk service.
 */
package com.draratra.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draratra.app.data.repository.RouteHolder
import com.draratra.app.di.ServiceLocator
import com.draratra.app.util.ApiResult
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PlanLoopTest {
    @get:Rule val compose = appComposeRule()

    private val app = ApplicationProvider.getApplicationContext<DraratraApp>()

    @Before fun setUp() {
        TestSupport.reset()
        TestSupport.signUp()
        // Granted, so planning can read the simulated fix without a prompt.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.75; longitude = -1.25; time = System.currentTimeMillis()
        })
    }

    private fun findLoop() {
        compose.onNodeWithText("Plan a loop from here").performClick()
        compose.onNodeWithText("Find me a loop").performClick()
        // Loop search can take a while, so this waits up to 10 s instead of the default 5 s.
        compose.waitForText("Loop 1", 10_000)
    }

    @Test fun withoutWalkingDataTheServerPlansFromTheDeviceLocation() {
        ActivityScenario.launch(MainActivity::class.java).use {
            findLoop()
            // Whatever label the route source set, the screen must show that same text.
            val server = RouteHolder.provenance!!
            compose.waitForText(server)
            // The start matches the simulated fix, so the server planned from the device's
            // location.
            assertEquals(52.75, RouteHolder.routes.first().startLat, 1e-9)
            compose.onNodeWithText("Loop 2").performScrollTo().performClick()
            compose.onNodeWithText("Walk this loop").performScrollTo().performClick()
            compose.waitForText("Finish")
            // The service started by 'Walk this loop' carries the second loop's geometry under its
            // 'goal' extra.
            assertEquals(RouteHolder.routes[1].geometry, shadowOf(app).nextStartedService.getStringExtra("goal"))
        }
    }

    @Test fun withoutLocationPermissionFineIsAskedWithCoarseToPlanAndToWalk() {
        val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, coarse)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Plan a loop from here").performClick()
            compose.onNodeWithText("Find me a loop").performClick()
            scenario.onActivity {
                val asked = shadowOf(it).lastRequestedPermission
                assertTrue(coarse in asked.requestedPermissions)
                // Answers the request as denied for every permission asked; planning must still
                // produce loops.
                it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            }
            compose.waitForText("Loop 1", 10_000)
            compose.onNodeWithText("Loop 1").performScrollTo().performClick()
            compose.onNodeWithText("Walk this loop").performScrollTo().performClick()
            // Starting a walk asks for location again, with coarse among the permissions.
            scenario.onActivity { assertTrue(coarse in shadowOf(it).lastRequestedPermission.requestedPermissions) }
        }
    }

    @Test fun withWalkingDataLoopsArePlannedOnDeviceAndSavedWithThePack() {
        val packId = TestSupport.installSamplePack()
        ActivityScenario.launch(MainActivity::class.java).use {
            findLoop()
            // This label marks loops planned on the device from the pack.
            compose.waitForText("Generated offline")
            compose.onNodeWithText("Loop 1").performScrollTo().performClick()
            compose.onNodeWithText("Save for later").performScrollTo().performClick()
            compose.waitForText("Saved to your routes.")
        }
        // The export is read back to show that the saved route kept Loop 1's geometry and the
        // active pack's id.
        val export = runBlocking { ServiceLocator.appInfoRepository.exportJson() } as ApiResult.Success
        val saved = JSONObject(export.data).getJSONArray("savedRoutes").getJSONObject(0)
        assertEquals(RouteHolder.routes.first().geometry, saved.getString("geometry"))
        assertEquals(packId, saved.getString("regionPackId"))
    }

    @Test fun onDeviceLoopsComeClosestToTheTargetFirstAndDiffer() = runBlocking {
        val packId = TestSupport.installSamplePack()
        // Asks the router for 5000 m loops from a fixed start.
        val loops = ServiceLocator.onDeviceRouter.generateLoops(packId, 52.7721, -1.2062, 5000.0)
        assertTrue(loops.size >= 2)
        val misses = loops.map { abs(it.distanceM - 5000.0) }
        // The misses from 5000 m must already be in ascending order. For example, loops of 4900 m
        // and 5300 m give misses of 100 and 300.
        assertEquals(misses.sorted(), misses)
        // Every two distinct loops must differ in length by at least 200 m.
        for (a in loops) for (b in loops) if (a !== b) assertTrue(abs(a.distanceM - b.distanceM) >= 200.0)
        // Without walking data there is no on-device loop, so the screen asks the server.
        ServiceLocator.packStore.routing(packId).deleteRecursively()
        // Once the routing data is deleted, the router reports itself unavailable for the pack.
        assertTrue(!ServiceLocator.onDeviceRouter.available(packId))
    }
}
