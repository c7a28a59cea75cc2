package com.draratra.app.data.pack

/** An installed pack's `meta.json`, as far as the app needs it. */
data class PackMeta(
    val id: String,
    val name: String,
    val centreLat: Double,
    val centreLon: Double,
    /** The four bbox values from meta.json, or null if absent. */
    val bbox: List<Double>?,
    val routingSegments: List<String>,
)
