package com.draratra.app.data.repository

import com.draratra.app.data.remote.dto.GeneratedRouteDto

/**
 * Tiny in-memory handoff of generated routes and their provenance between screens.
 */
object RouteHolder {
    /**
     * Starts empty, with provenance null, and keeps the last values until a screen reassigns them.
     */
    var routes: List<GeneratedRouteDto> = emptyList()
    var provenance: String? = null
}
