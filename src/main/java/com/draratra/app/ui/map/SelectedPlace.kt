package com.draratra.app.ui.map

/**
 * Private top-level declarations are visible only inside this file.
 */
private data class SelectedPlace(
    val id: String,
    val name: String,
    val type: String,
    val lat: Double,
    val lon: Double,
)
