/*
 * Groups a source string, a nullable provenance and a list of GeneratedRouteDto.
 */
package com.draratra.app.data.remote.dto

data class GenerateResponse(
    val source: String,
    val provenance: String?,
    val routes: List<GeneratedRouteDto>,
)
