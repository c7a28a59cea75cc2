package com.draratra.app.data.local

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf

/** App settings and local progress, kept in SharedPreferences. */
class AppPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("draratra_prefs", Context.MODE_PRIVATE)

    /** "metric" or "imperial". */
    var units: String
        get() = prefs.getString("units", null) ?: "imperial"
        set(value) = prefs.edit().putString("units", value).apply()

    var onboardingSeen: Boolean
        get() = prefs.getBoolean("onboarding_seen", false)
        set(value) = prefs.edit().putBoolean("onboarding_seen", value).apply()

    var activeRegionPackId: String?
        get() = prefs.getString("active_region_pack", null)
        set(value) = prefs.edit().putString("active_region_pack", value).apply()

    /** Bumped on each change, so that screens showing explored places recompose. */
    private val exploredChanges = mutableIntStateOf(0)

    private val explored: Set<String>
        get() = exploredChanges.intValue.let { prefs.getStringSet("explored_places", null) ?: emptySet() }

    fun isExplored(placeId: String): Boolean = placeId in explored

    fun setExplored(placeId: String, value: Boolean) {
        prefs.edit().putStringSet("explored_places", if (value) explored + placeId else explored - placeId).apply()
        exploredChanges.intValue++
    }

    fun exploredCount(): Int = explored.size
}
