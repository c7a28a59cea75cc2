/*
 * Carries one walk's timing, distance, ascent and descent figures, its source and loop flag, plus
 * optional descriptive text.
 */
package com.draratra.app.data.remote.dto

data class WalkDto(
    val id: String,
    val title: String?,
    val startedAt: String,
    val distanceM: Double,
    val ascentM: Double,
    val descentM: Double,
    val durationS: Int?,
    val source: String,
    val isLoop: Boolean,
    val county: String?,
    val notes: String?,
    val favouritePart: String?,
    val weatherCondition: String?,
    val createdAt: String,
)
