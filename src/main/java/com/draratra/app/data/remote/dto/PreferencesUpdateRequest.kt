package com.draratra.app.data.remote.dto

/** Every field is optional. */
data class PreferencesUpdateRequest(
    val unitsPref: String? = null,
    val defaultLengthM: Double? = null,
    val maxGradientPercent: Double? = null,
    val dogMode: Boolean? = null,
    val buggyMode: Boolean? = null,
)
