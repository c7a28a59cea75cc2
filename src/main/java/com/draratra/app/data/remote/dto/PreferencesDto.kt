/*
 * Holds route and mode preferences; every field is nullable, so any setting may be absent.
 */
package com.draratra.app.data.remote.dto

data class PreferencesDto(
    val defaultLengthM: Double?,
    val maxGradientPercent: Double?,
    val avoidBusyRoads: Boolean?,
    val neverRepeatPaths: Boolean?,
    val dogMode: Boolean?,
    val buggyMode: Boolean?,
)
