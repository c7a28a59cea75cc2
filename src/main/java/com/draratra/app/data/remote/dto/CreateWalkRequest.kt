/*
 * Holds the inputs for creating a walk. title, durationS and geometry are nullable but required,
 * while the last four fields default to null and may be omitted.
 */
package com.draratra.app.data.remote.dto

data class CreateWalkRequest(
    val title: String?,
    val startedAt: String,
    val distanceM: Double,
    val ascentM: Double,
    val descentM: Double,
    val durationS: Int?,
    val source: String,
    val isLoop: Boolean,
    val geometry: String?,
    val county: String? = null,
    val regionPackId: String? = null,
    val notes: String? = null,
    val weatherCondition: String? = null,
)
