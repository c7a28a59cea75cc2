/*
 * Pairs a user with their preferences, which may be null.
 */
package com.draratra.app.data.remote.dto

data class MeResponse(
    val user: UserDto,
    val preferences: PreferencesDto?,
)
