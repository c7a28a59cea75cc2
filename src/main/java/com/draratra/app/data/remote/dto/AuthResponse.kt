package com.draratra.app.data.remote.dto

/** Answer to register, login and refresh: a new token pair and the signed-in user. */
data class AuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: UserDto,
)
