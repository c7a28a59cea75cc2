// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.android.style.sources

/** A source of inline GeoJSON text (parsed only when queried). */
class GeoJsonSource(id: String, private val json: String) : Source(id) {
    override fun geoJson() = json
}
