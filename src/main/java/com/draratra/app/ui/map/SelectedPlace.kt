package com.draratra.app.ui.map

/**
 * The place a tap on a map pin picked.
 */
data class SelectedPlace(
    val id: String,
    val name: String,
    val type: String,
    val lat: Double,
    val lon: Double,
)
