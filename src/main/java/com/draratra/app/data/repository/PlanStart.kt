package com.draratra.app.data.repository

/**
 * Optional start point handed to the Plan screen. Plain in-memory handoff (same object pattern as [RouteHolder]).
 */
object PlanStart {
    var lat: Double? = null
    var lon: Double? = null
    var label: String? = null

    /**
     * Sets all three together, so a null label replaces any label left from an earlier start.
     */
    fun from(lat: Double, lon: Double, label: String?) { this.lat = lat; this.lon = lon; this.label = label }

    /** Forget the stored start. */
    fun clear() { lat = null; lon = null; label = null }
}
