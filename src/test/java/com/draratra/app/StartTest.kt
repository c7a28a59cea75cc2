/*
 * Checks the first screens MainActivity shows. A fresh install gets the welcome screen, which
 * leads to sign-in and records onboarding as seen. A signed-in account gets the map.
 */
package com.draratra.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draratra.app.di.ServiceLocator
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = appComposeRule()

    @Before fun setUp() = TestSupport.reset()

    @Test fun firstLaunchWelcomesThenLeadsToSignIn() {
        val app = ApplicationProvider.getApplicationContext<DraratraApp>()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(app.getString(R.string.welcome_title)).assertIsDisplayed()
            compose.onNodeWithText("Get started").performClick()
            compose.onNodeWithText("Create an account").assertIsDisplayed()
            // The flag is saved as soon as Get started is pressed, before any sign-in.
            assertTrue(ServiceLocator.appPrefs.onboardingSeen)
        }
        // The flag is kept: the next launch opens sign-in straight away.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Create an account").assertIsDisplayed()
        }
    }

    @Test fun signedInLaunchOpensTheMapWithItsPlaceholder() {
        // Signs up and marks onboarding as seen, so the launch goes straight to the map.
        TestSupport.signUp()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Plan a loop from here").assertIsDisplayed()
            // No pack is installed after reset, so the map shows its placeholder text.
            compose.onNodeWithText("No pack yet", substring = true).assertIsDisplayed()
        }
    }
}
