/*
 * Visits each bottom-bar tab after a signed-up launch and checks its screen text and that the bar
 * stays. It then opens the loop planner and checks that the bar is gone.
 */
package com.draratra.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NavigationTest {
    @get:Rule val compose = appComposeRule()

    @Before fun setUp() {
        TestSupport.reset()
        TestSupport.signUp()
    }

    @Test fun theBottomBarShowsOnTheFiveTabsAndOpensEach() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // mapOf keeps insertion order, so Explore comes last and the loop ends on the screen
            // whose button is pressed next.
            val tabs = mapOf(
                "Challenges" to "Your distance, and journeys to keep you going.",
                "Walks" to "My walks",
                "Saved" to "Saved routes",
                "Settings" to "Units",
                "Explore" to "Plan a loop from here",
            )
            for ((tab, shows) in tabs) {
                compose.onNodeWithText(tab).performClick()
                compose.waitForText(shows)
                // Exact match: the one node reading 'Walks' is the tab label, since the Walks
                // screen's heading is 'My walks'.
                compose.onAllNodesWithText("Walks").assertCountEquals(1)
            }
            compose.onNodeWithText("Plan a loop from here").performClick()
            compose.waitForText("How long a walk?")
            compose.onAllNodesWithText("Challenges").assertCountEquals(0)
        }
    }
}
