/*
 * Carries one user's identity, display name, units preference and optional home coordinates.
 */
package com.draratra.app.data.remote.dto

data class UserDto (
    val id: String,
    val username: String,
    val displayName: String,
    val unitsPref: String,
    val homeLat: Double?,
    val homeLon: Double?,
)
