/*
 * Wraps a non-null list of saved route summaries under the savedRoutes field.
 */
package com.draratra.app.data.remote.dto

data class SavedRoutesResponse(
    val savedRoutes: List<SavedRouteDto>,
)
