/*
 * Stores user settings and explored-place progress in a private SharedPreferences file. Getters
 * for units and explored places read a Compose int state first, so composables that use them
 * recompose after any write made through this class.
 */
package com.draratra.app.data.local

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf

/** App settings and local progress, kept in SharedPreferences. */
class AppPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("draratra_prefs", Context.MODE_PRIVATE)

    /** Bumped on each change of units or explored places, so that screens showing them recompose. */
    private val changes = mutableIntStateOf(0)

    /** "metric" or "imperial". */
    var units: String
        get() = changes.intValue.let { prefs.getString("units", null) ?: "imperial" }
        set(value) {
            // apply updates the in-memory values at once and writes to disk later, so the getter
            // sees the new value straight away.
            prefs.edit().putString("units", value).apply()
            changes.intValue++
        }

    var onboardingSeen: Boolean
        get() = prefs.getBoolean("onboarding_seen", false)
        set(value) = prefs.edit().putBoolean("onboarding_seen", value).apply()

    var activeRegionPackId: String?
        get() = prefs.getString("active_region_pack", null)
        set(value) = prefs.edit().putString("active_region_pack", value).apply()

    private val explored: Set<String>
        get() = changes.intValue.let { prefs.getStringSet("explored_places", null) ?: emptySet() }

    fun isExplored(placeId: String): Boolean = placeId in explored

    fun setExplored(placeId: String, value: Boolean) {
        // Builds a new set instead of editing the instance getStringSet returned; adding an id
        // already present or removing an absent one leaves the set unchanged.
        prefs.edit().putStringSet("explored_places", if (value) explored + placeId else explored - placeId).apply()
        changes.intValue++
    }

    fun exploredCount(): Int = explored.size
}
