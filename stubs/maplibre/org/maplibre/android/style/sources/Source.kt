// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.android.style.sources

abstract class Source internal constructor(internal val id: String) {
    /** The source's GeoJSON text, or null when it has none (e.g. vector tiles). */
    internal abstract fun geoJson(): String?
}
