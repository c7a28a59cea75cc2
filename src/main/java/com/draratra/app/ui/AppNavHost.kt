/*
 * Builds the app's whole navigation graph and the shell around it. The start destination is chosen
 * from onboarding and login state, and every destination is hosted in a NavHost inside a Scaffold
 * whose bottom bar appears only on top-level tab routes. Walk starts from route detail and from
 * the walks list both go through startWalk, which checks runtime permissions before it starts
 * WalkRecordingService and opens activeWalk. The nav controller and pendingGoal are shared by
 * these callbacks. pendingGoal must be set before the permission dialog launches so that the
 * result callback can read it.
 */
package com.draratra.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.draratra.app.data.repository.RouteHolder
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.auth.LoginScreen
import com.draratra.app.ui.badges.BadgesScreen
import com.draratra.app.ui.challenges.ChallengesScreen
import com.draratra.app.ui.generate.RouteDetailScreen
import com.draratra.app.ui.generate.RouteOptionsScreen
import com.draratra.app.ui.home.HomeScreen
import com.draratra.app.ui.map.MapScreen
import com.draratra.app.ui.onboarding.WelcomeScreen
import com.draratra.app.ui.packs.RegionPacksScreen
import com.draratra.app.ui.settings.SettingsScreen
import com.draratra.app.ui.walk.ActiveWalkScreen
import com.draratra.app.ui.walk.WalkSummaryScreen
import com.draratra.app.ui.walks.WalksScreen
import com.draratra.app.walk.WalkRecordingService

/**
 * Each tab route must match a composable destination below, and list order is the order shown in
 * the bar.
 */
private val BOTTOM_TABS = listOf(
    BottomTab("map",        "Explore",    Icons.Filled.Map),
    BottomTab("challenges", "Challenges", Icons.Filled.EmojiEvents),
    BottomTab("walks",      "Walks",      Icons.AutoMirrored.Filled.DirectionsWalk),
    BottomTab("saved",      "Saved",      Icons.Filled.Bookmark),
    BottomTab("settings",   "Settings",   Icons.Filled.Settings),
)

/** Whether the bottom navigation bar is shown for the given route. */
private fun showsBottomBar(route: String?): Boolean = when (route) {
    // The route compared here is the destination's pattern, not the filled-in path, so the detail
    // screen matches "routeDetail/{index}". A null route (no back stack entry yet) and the listed
    // screens hide the bar, and any other route such as "map" or "saved" shows it.
    null -> false
    "welcome", "login", "home", "routeOptions", "routeDetail/{index}",
    "activeWalk", "walkSummary", "packs", "badges" -> false
    else -> true
}

@Composable
fun AppNavHost() {
    val nav = rememberNavController()
    val tokenStore = ServiceLocator.tokenStore

    // Refresh the current user once while logged in.
    LaunchedEffect(Unit) {
        // The Unit key runs this only when AppNavHost first enters composition, so a login made
        // later through LoginScreen does not trigger it.
        if (tokenStore.isLoggedIn()) ServiceLocator.authRepository.refreshMe()
    }

    // Onboarding wins over login state: a logged-in user who has not seen onboarding still starts
    // on "welcome".
    val start = when {
        !ServiceLocator.appPrefs.onboardingSeen -> "welcome"
        tokenStore.isLoggedIn() -> "map"
        else -> "login"
    }

    val backStack by nav.currentBackStackEntryAsState()
    // Drives both bar visibility and which tab is marked selected.
    val currentRoute = backStack?.destination?.route

    // Location and, on Android 13+, notification permissions are requested
    // before a walk starts; recording starts whatever the user grants.
    val context = LocalContext.current
    // The launcher callback receives only the grant results, so the goal passed to startWalk is
    // kept here across the permission dialog.
    val pendingGoal = remember { mutableStateOf<String?>(null) }
    val permissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The grant results are ignored, so the walk starts even if every permission was denied.
        WalkRecordingService.start(context, pendingGoal.value)
        nav.navigate("activeWalk")
    }

    /** Starts walk recording with the given goal and opens the ActiveWalk destination. */
    fun startWalk(goal: String?) {
        pendingGoal.value = goal
        // On API 33 and above this holds three permissions, and below it holds two.
        val needed = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Every listed permission must already be granted to skip the dialog. With only coarse
        // location granted, for example, the dialog is still shown.
        val allGranted = needed.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        // Both branches start the service before navigating, so ActiveWalkScreen opens with
        // recording already requested.
        if (allGranted) {
            WalkRecordingService.start(context, goal)
            nav.navigate("activeWalk")
        } else {
            permissionsLauncher.launch(needed.toTypedArray())
        }
    }

    // Zero content insets keep the Scaffold from padding for system bars, so innerPadding only
    // accounts for the bottom bar.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            if (showsBottomBar(currentRoute)) {
                NavigationBar {
                    BOTTOM_TABS.forEach { tab ->
                        NavigationBarItem(
                            selected = currentRoute == tab.route,
                            onClick = {
                                if (currentRoute != tab.route) {
                                    nav.navigate(tab.route) {
                                        // Going from "challenges" to "walks" pops back to "map"
                                        // while saving the challenges state, then restores any
                                        // saved walks state. Tapping "map" instead pops the old
                                        // map entry inclusively and builds a fresh one without
                                        // restoring. In both cases launchSingleTop prevents a
                                        // duplicate top entry.
                                        popUpTo("map") {
                                            saveState = tab.route != "map"
                                            inclusive = tab.route == "map"
                                        }
                                        launchSingleTop = true
                                        restoreState = tab.route != "map"
                                    }
                                }
                            },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
    ) { innerPadding ->
        NavHost(
            navController = nav,
            startDestination = start,
            modifier = Modifier.padding(innerPadding),
        ) {
            composable("welcome") {
                // onboardingSeen is stored before navigating so the next launch skips this screen.
                // Popping "welcome" inclusively means back cannot return to it.
                WelcomeScreen(onGetStarted = {
                    ServiceLocator.appPrefs.onboardingSeen = true
                    val next = if (tokenStore.isLoggedIn()) "map" else "login"
                    nav.navigate(next) { popUpTo("welcome") { inclusive = true } }
                })
            }
            composable("login") {
                // Removing "login" keeps back from returning to the sign-in screen after
                // authenticating.
                LoginScreen(onAuthed = {
                    nav.navigate("map") { popUpTo("login") { inclusive = true } }
                })
            }
            composable("map") {
                MapScreen(onPlanLoop = { nav.navigate("home") })
            }
            composable("challenges") {
                ChallengesScreen(onBadges = { nav.navigate("badges") })
            }
            composable("badges") {
                BadgesScreen(onBack = { nav.popBackStack() })
            }
            composable("home") {
                HomeScreen(
                    onBack = { nav.popBackStack() },
                    onShowOptions = { nav.navigate("routeOptions") },
                )
            }
            composable("routeOptions") {
                RouteOptionsScreen(
                    onViewRoute = { index -> nav.navigate("routeDetail/$index") },
                    onBack = { nav.popBackStack() },
                )
            }
            composable(
                route = "routeDetail/{index}",
                arguments = listOf(navArgument("index") { type = NavType.IntType }),
            ) { entry ->
                val index = entry.arguments?.getInt("index") ?: 0
                // A missing argument falls back to index 0. An index outside RouteHolder.routes
                // makes getOrNull return null, so the walk starts with a null goal instead of
                // failing.
                RouteDetailScreen(
                    index = index,
                    onBack = { nav.popBackStack() },
                    onWalkThis = {
                        val route = RouteHolder.routes.getOrNull(index)
                        startWalk(route?.geometry)
                    },
                )
            }
            // Popping "activeWalk" inclusively means back from the summary does not reopen the
            // finished walk.
            composable("activeWalk") {
                ActiveWalkScreen(
                    onFinished = {
                        nav.navigate("walkSummary") {
                            // Remove the finished walk from the back stack.
                            popUpTo("activeWalk") { inclusive = true }
                        }
                    },
                )
            }
            composable("walkSummary") {
                WalkSummaryScreen(
                    onBackToMap = {
                        nav.navigate("walks") {
                            // "map" stays as the root with "walks" pushed above it, so back from
                            // walks lands on map. launchSingleTop avoids stacking a second walks
                            // entry.
                            popUpTo("map") { inclusive = false }
                            launchSingleTop = true
                        }
                    },
                )
            }
            // Recording from the walks list passes no goal, unlike starting from a route detail.
            composable("walks") {
                WalksScreen(
                    onRecord = { startWalk(null) },
                )
            }
            // The saved destination's content comes from AppNavHostLambdas.savedRoutes and gets no
            // navigation callbacks from this host.
            composable("saved", content = AppNavHostLambdas.savedRoutes)
            composable("packs") {
                RegionPacksScreen(onBack = { nav.popBackStack() })
            }
            composable("settings") {
                SettingsScreen(
                    onOfflineClick = { nav.navigate("packs") },
                    onSignedOut = {
                        nav.navigate("login") { popUpTo(0) { inclusive = true } }
                    },
                )
            }
        }
    }
}
