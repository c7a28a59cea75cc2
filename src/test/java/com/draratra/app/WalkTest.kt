/*
 * Drives walk recording end to end under Robolectric. The UI asks for the recording service to
 * start, and the test builds that service from the captured intent. Fixes are then pushed through
 * the service's LocationManager, each one a minute after the last. After every fix the test waits
 * for Compose to settle, so the distance on screen can be checked step by step through pausing,
 * finishing, saving and a failed save.
 */
package com.draratra.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draratra.app.di.ServiceLocator
import com.draratra.app.util.ApiResult
import com.draratra.app.walk.WalkRecorder
import com.draratra.app.walk.WalkRecordingService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WalkTest {
    @get:Rule val compose = appComposeRule()

    private val app = ApplicationProvider.getApplicationContext<DraratraApp>()
    private lateinit var lm: LocationManager
    /**
     * Fix timestamps start from wall-clock time and step one minute per fix.
     */
    private var clock = System.currentTimeMillis()

    @Before fun setUp() {
        TestSupport.reset()
        TestSupport.signUp()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    private fun fix(lat: Double) {
        clock += 60_000
        // Moving the main looper on by a minute keeps its time in step with the fix's timestamp
        // and runs any work due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = -1.2; altitude = 100.0; time = clock
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        compose.waitForIdle()
    }

    /** Records a walk from My walks; the host starts the service as Android would. */
    private fun recordFromMyWalks() {
        compose.onNodeWithText("Walks").performClick()
        compose.onNodeWithText("Record a walk").performClick()
        compose.waitForText("Finish")
        // Robolectric records the start request instead of running the service. The test builds
        // the service from that intent and takes its LocationManager to feed fixes into.
        val intent = shadowOf(app).nextStartedService
        assertEquals(WalkRecordingService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(WalkRecordingService::class.java, intent).create().startCommand(0, 1).get()
        lm = service.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    @Test fun fixesMoveTheDistancePauseStopsThemAndFinishSavesOnceWithBadges() {
        ActivityScenario.launch(MainActivity::class.java).use {
            recordFromMyWalks()
            fix(52.77); fix(52.78)
            // 0.01° of latitude is about 1.11 km, shown as 0.7 mi.
            compose.waitForText("0.7 mi")
            compose.onNodeWithText("Pause").performClick()
            fix(52.80)
            compose.onNodeWithText("Resume").performClick()
            // The fix taken while paused must leave the total unchanged.
            compose.onNodeWithText("0.7 mi").assertExists()
            fix(52.7702)
            // 52.78→52.7702 adds about 1.09 km, so 2.2 km ≈ 1.4 mi in all; measuring from the
            // paused 52.80 fix would give about 2.8 mi.
            compose.waitForText("1.4 mi")
            compose.onNodeWithText("Finish").performClick()
            compose.waitForText("New badge")
            assertEquals(WalkRecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            compose.onNodeWithText("Back to my walks").performClick()
            // A constant 100 m altitude gives 0 ft climb, and the last fix lies about 22 m from
            // the first.
            compose.waitForText("1.4 mi · 0 ft climb · loop")
        }
        val walks = runBlocking { ServiceLocator.walksRepository.list() }
        // Exactly one stored walk shows that Finish saved once.
        assertEquals(1, (walks as ApiResult.Success).data.size)
        assertTrue(!WalkRecorder.state.value.recording)
    }

    @Test fun aFailedSaveShowsItsMessage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            recordFromMyWalks()
            fix(52.77); fix(52.78)
            // Replacing the saved tokens just before Finish makes the save fail, and the test
            // expects the sign-in message rather than a generic error.
            ServiceLocator.tokenStore.saveTokens("expired", "revoked")
            compose.onNodeWithText("Finish").performClick()
            compose.waitForText("Please sign in again.")
        }
    }
}
