/*
 * Holds a generated route's distance, ascent, descent, start coordinates, loop flag, geometry
 * string, gradient profile and seed.
 */
package com.draratra.app.data.remote.dto

data class GeneratedRouteDto(
    val distanceM: Double,
    val ascentM: Double,
    val descentM: Double,
    val startLat: Double,
    val startLon: Double,
    val isLoop: Boolean,
    val geometry: String,
    val gradientProfile: List<List<Double>>,
    val seed: Int,
)
