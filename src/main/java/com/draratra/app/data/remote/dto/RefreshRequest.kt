/*
 * Wraps one non-null refresh token string in an immutable value object.
 */
package com.draratra.app.data.remote.dto

data class RefreshRequest(
    val refreshToken: String,
)
