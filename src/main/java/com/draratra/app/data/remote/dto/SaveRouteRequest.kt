/*
 * Holds a route to save: its name, a geometry string, distance, ascent and start point, plus four
 * optional fields that default to null.
 */
package com.draratra.app.data.remote.dto

data class SaveRouteRequest(
    val name: String,
    val geometry: String,
    val distanceM: Double,
    val ascentM: Double,
    val startLat: Double,
    val startLon: Double,
    val gradientProfile: List<List<Double>>? = null,
    val provenance: String? = null,
    val county: String? = null,
    val regionPackId: String? = null,
)
