/*
 * Wraps a list of walks in a single response object.
 */
package com.draratra.app.data.remote.dto

data class WalksResponse(
    val walks: List<WalkDto>
)
