/*
 * Carries the refresh token that a logout request sends.
 */
package com.draratra.app.data.remote.dto

data class LogoutRequest(
    val refreshToken: String,
)
