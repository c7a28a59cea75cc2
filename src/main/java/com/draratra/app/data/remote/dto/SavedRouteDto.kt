/*
 * Holds a stored route summary with fields shared with the save request, but no geometry or
 * gradient profile.
 */
package com.draratra.app.data.remote.dto

data class SavedRouteDto(
    val id: String,
    val name: String,
    val distanceM: Double,
    val ascentM: Double,
    val startLat: Double,
    val startLon: Double,
    val provenance: String?,
    val county: String?,
    val createdAt: String,
)
