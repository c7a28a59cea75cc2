/*
 * Holds a badge's key, name and description as plain strings.
 */
package com.draratra.app.data.remote.dto

data class NewBadgeDto(
    val key: String,
    val name: String,
    val description: String,
)
