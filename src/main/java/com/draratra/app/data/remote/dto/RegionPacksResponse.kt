/*
 * Wraps a non-null list of region pack records under the regionPacks field.
 */
package com.draratra.app.data.remote.dto

data class RegionPacksResponse(
    val regionPacks: List<RegionPackDto>,
)
