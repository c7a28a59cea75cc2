/*
 * Pairs a WalkDto with a list of NewBadgeDto entries.
 */
package com.draratra.app.data.remote.dto

data class CreateWalkResponse(
    val walk: WalkDto,
    val newlyUnlocked: List<NewBadgeDto>,
)
