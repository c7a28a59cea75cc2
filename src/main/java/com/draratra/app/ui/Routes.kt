/*
 * Collects the route strings used as navigation destinations, grouped as sign-in, home, walk flow
 * and feature screens.
 */
package com.draratra.app.ui

/** Navigation route constants. */
object Routes {
    const val WELCOME = "welcome"
    const val LOGIN = "login"

    const val HOME = "home"

    const val ROUTE_OPTIONS = "routeOptions"
    /**
     * The {index} segment is a navigation argument placeholder, so this string is a pattern rather
     * than a literal path.
     */
    const val ROUTE_DETAIL = "routeDetail/{index}"
    const val ACTIVE_WALK = "activeWalk"
    const val WALK_SUMMARY = "walkSummary"

    const val WALKS = "walks"
    const val MAP = "map"
    const val PACKS = "packs"
    const val CHALLENGES = "challenges"
    const val BADGES = "badges"
    const val SAVED = "saved"
    const val SETTINGS = "settings"
}
