/*
 * Wraps exactly one saved route record under the savedRoute field.
 */
package com.draratra.app.data.remote.dto

data class SaveRouteResponse(
    val savedRoute: SavedRouteDto,
)
