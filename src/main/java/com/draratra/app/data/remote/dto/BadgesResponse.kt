/*
 * Wraps the badge list returned by both badge endpoints.
 */
package com.draratra.app.data.remote.dto

data class BadgesResponse(
    val achievements: List<BadgeDto>,
)
