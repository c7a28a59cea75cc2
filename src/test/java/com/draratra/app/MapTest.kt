/*
 * Taps the MapLibre map at the real coordinates of the sample pack's first place. It checks that
 * the place card opens, that the explored flag toggles in AppPrefs, that an empty tap closes the
 * card, and that the card leads to the loop planner. Before each test it resets, signs up, then
 * installs and activates the sample pack.
 */
package com.draratra.app

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draratra.app.di.ServiceLocator
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView

@RunWith(AndroidJUnit4::class)
class MapTest {
    @get:Rule val compose = appComposeRule()

    private lateinit var packId: String

    @Before fun setUp() {
        TestSupport.reset()
        TestSupport.signUp()
        packId = TestSupport.installSamplePack()
    }

    /**
     * Depth-first search of the view tree for the first MapView.
     */
    private fun findMapView(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMapView(g.getChildAt(it)) } }

    private fun tap(scenario: ActivityScenario<MainActivity>, at: LatLng) {
        scenario.onActivity { activity ->
            val view = findMapView(activity.window.decorView)!!
            // The projection is used only once the map is ready, so the touch is sent from the
            // async callback.
            view.getMapAsync { map ->
                val p = map.projection.toScreenLocation(at)
                for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                    // A down followed by an up at the same pixel, which the map takes as a tap.
                    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0))
                }
            }
        }
        // Lets the Compose side react to the tap before the caller asserts.
        compose.waitForIdle()
    }

    @Test fun aPinOpensItsCardExploredIsKeptAndEmptyMapClosesIt() {
        // Reads the place straight from the pack's places GeoJSON, so the test follows whatever
        // the pack holds.
        val place = JSONObject(ServiceLocator.packStore.places(packId).readText())
            .getJSONArray("features").getJSONObject(0).getJSONObject("properties")
        val name = place.getString("name")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Charnwood Forest — offline")
            tap(scenario, LatLng(place.getDouble("lat"), place.getDouble("lon")))
            compose.onNodeWithText(name).assertExists()
            compose.onNodeWithText("Mark as explored").performClick()
            compose.onNodeWithText("Explored ✓ — tap to undo").assertExists()
            assertTrue(ServiceLocator.appPrefs.isExplored(place.getString("id")))

            // A point half a degree north of the pin, which the test expects to hold no pin, so
            // the card must close.
            tap(scenario, LatLng(place.getDouble("lat") + 0.5, place.getDouble("lon")))
            compose.onAllNodesWithText(name).assertCountEquals(0)

            tap(scenario, LatLng(place.getDouble("lat"), place.getDouble("lon")))
            compose.onNodeWithText("Explored ✓ — tap to undo").performClick()
            assertFalse(ServiceLocator.appPrefs.isExplored(place.getString("id")))
            compose.onNodeWithText("Plan route loop").performClick()
            compose.waitForText("A loop from $name")
        }
    }
}
