/*
 * Describes one region pack: its id, name, integer version, bounding box, four optional URLs, size
 * in bytes and optional attribution.
 */
package com.draratra.app.data.remote.dto

data class RegionPackDto(
    val id: String,
    val name: String,
    val version: Int,
    val bbox: List<Double>,
    val tilesUrl: String?,
    val routingUrl: String?,
    val metaUrl: String?,
    val demUrl: String?,
    val sizeBytes: Long,
    val attribution: String?,
)
