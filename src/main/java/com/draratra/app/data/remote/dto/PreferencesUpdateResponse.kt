/*
 * Pairs the user with their preferences after an update; preferences may be null.
 */
package com.draratra.app.data.remote.dto

data class PreferencesUpdateResponse(
    val user: UserDto,
    val preferences: PreferencesDto?,
)
