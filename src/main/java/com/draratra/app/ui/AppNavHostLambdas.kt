/*
 * Keeps the saved-routes destination content as a stored composable lambda with the receiver and
 * back-stack entry parameter that navigation destinations take; the entry itself is ignored.
 */
package com.draratra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.draratra.app.ui.saved.SavedRoutesScreen

object AppNavHostLambdas {
    // Destination content for the saved-routes screen.
    internal val savedRoutes: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SavedRoutesScreen()
    }
}
