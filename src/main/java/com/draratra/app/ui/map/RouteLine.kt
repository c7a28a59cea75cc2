package com.draratra.app.ui.map

/** A route to draw on the map: a GeoJSON LineString + its colour. */
data class RouteLine(val geometry: String, val color: Int)
