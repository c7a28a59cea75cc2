// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.geojson

import org.json.JSONObject

/** A GeoJSON feature's "properties". */
class Feature internal constructor(private val properties: JSONObject?) {
    fun getStringProperty(name: String): String? = properties?.opt(name) as? String
    fun getNumberProperty(name: String): Number? = properties?.opt(name) as? Number
}
