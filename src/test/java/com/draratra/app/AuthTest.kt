/*
 * Drives sign-in through the UI, and checks token renewal and the auth header's host rule through
 * ServiceLocator directly. Each test starts from TestSupport.reset. TestSupport.signUp leaves the
 * new account signed in, so the UI tests clear the tokens before launch to land on sign-in.
 */
package com.draratra.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draratra.app.data.remote.AuthInterceptor
import com.draratra.app.di.ServiceLocator
import com.draratra.app.util.ApiResult
import com.draratra.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthTest {
    @get:Rule val compose = appComposeRule()

    /**
     * A getter, so each use reads ServiceLocator.tokenStore at that moment.
     */
    private val tokens get() = ServiceLocator.tokenStore

    @Before fun setUp() = TestSupport.reset()

    /**
     * An empty argument leaves that field untouched, which is how a field is sent blank.
     */
    private fun signIn(username: String, password: String) {
        if (username.isNotEmpty()) compose.onNodeWithText("Username").performTextInput(username)
        if (password.isNotEmpty()) compose.onNodeWithText("Password").performTextInput(password)
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    @Test fun signInWithAGoodAccountReachesTheMapAndKeepsTheName() {
        val name = TestSupport.signUp()
        tokens.clear()
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn(name, "green-hills")
            compose.waitForText("Plan a loop from here")
            assertEquals(name, tokens.displayName)
        }
    }

    @Test fun wrongPasswordShowsTheServersMessageAndBlankSendsNothing() {
        val name = TestSupport.signUp()
        tokens.clear()
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn(name, "")
            compose.onNodeWithText("Enter a username and a password.").assertIsDisplayed()
            // The username typed by the first call is still in its field, so this attempt sends
            // that name with a wrong password.
            signIn("", "wrong")
            compose.waitForText("Wrong username or password.")
            compose.onNodeWithText("Create an account").assertIsDisplayed()
            assertFalse(tokens.isLoggedIn())
        }
    }

    @Test fun startRefreshesTheUser() {
        val name = TestSupport.signUp()
        // A stale name that the launch must replace with the account's own.
        tokens.displayName = "Someone else"
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5_000) { tokens.displayName == name }
        }
    }

    @Test fun a401RenewsTheTokensOnceAndAFailedRenewalAsksToSignInAgain() = runBlocking {
        TestSupport.signUp()
        val refresh = tokens.refreshToken!!
        // The server rejects this access token, but the refresh token is valid, so the list call
        // must renew both tokens and succeed.
        tokens.saveTokens("expired", refresh)
        assert(ServiceLocator.walksRepository.list() is ApiResult.Success)
        assertNotEquals("expired", tokens.accessToken)
        assertNotEquals(refresh, tokens.refreshToken)

        // With the refresh token also rejected, renewal fails and the call ends with the sign-in
        // message.
        tokens.saveTokens("expired", "revoked")
        assertEquals(ApiResult.Error("Please sign in again."), ServiceLocator.walksRepository.list())
    }

    @Test fun theTokenGoesToTheApiHostOnly() {
        TestSupport.signUp()
        // Takes the port from the stub's base URL: the text after the last colon, cut at the first
        // slash. For example, a URL ending in ':8080/api/' gives '8080'.
        val port = StubServer.start().substringAfterLast(':').substringBefore('/')
        // Starts non-null, so the later assertNull shows that the header was left off rather than
        // never recorded.
        var sent: String? = "unset"
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokens, "127.0.0.1"))
            .addNetworkInterceptor { chain -> sent = chain.request().header("Authorization"); chain.proceed(chain.request()) }
            .build()
        fun get(host: String) = client.newCall(Request.Builder().url("http://$host:$port/api/app/version").build()).execute().close()
        get("127.0.0.1")
        assertEquals("Bearer ${tokens.accessToken}", sent)
        get("localhost")
        assertNull(sent)
    }
}
