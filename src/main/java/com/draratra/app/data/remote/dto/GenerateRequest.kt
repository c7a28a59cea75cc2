/*
 * Holds lat, lon and targetDistanceM; maxGradientPercent and count default to null.
 */
package com.draratra.app.data.remote.dto

data class GenerateRequest(
    val lat: Double,
    val lon: Double,
    val targetDistanceM: Double,
    val maxGradientPercent: Double? = null,
    val count: Int? = null,
)
