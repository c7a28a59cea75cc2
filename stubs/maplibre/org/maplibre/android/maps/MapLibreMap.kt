// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.android.maps

import android.graphics.PointF
import android.graphics.RectF
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.geojson.Feature

class MapLibreMap internal constructor(internal val view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    private val clickListeners = mutableListOf<OnMapClickListener>()

    /** The current style, set by [setStyle]. */
    internal var style: Style? = null
        private set

    val uiSettings = UiSettings()
    val projection = Projection(this)
    var cameraPosition: CameraPosition = CameraPosition.Builder().build()

    fun setStyle(builder: Style.Builder) {
        style = Style(builder.json)
    }

    /** Loads the style at once and then calls [onLoaded] with it. */
    fun setStyle(builder: Style.Builder, onLoaded: Style.OnStyleLoaded) {
        setStyle(builder)
        onLoaded.onStyleLoaded(style!!)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.positionFor(this)
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    /** Offers a tap at [screen] to the click listeners in order, until one returns true. */
    internal fun click(screen: PointF) {
        val point = projection.fromScreenLocation(screen)
        clickListeners.toList().any { it.onMapClick(point) }
    }

    /** The Point features of the given layers' GeoJSON sources whose screen positions lie inside [rect]. */
    fun queryRenderedFeatures(rect: RectF, vararg layerIds: String): List<Feature> {
        val style = style ?: return emptyList()
        return layerIds.flatMap { layerId ->
            val sourceId = style.layers.firstOrNull { it.id == layerId }?.sourceId
            val geoJson = sourceId?.let { style.sources[it] }?.geoJson() ?: return@flatMap emptyList()
            pointFeatures(geoJson).filter { (at, _) ->
                val p = projection.toScreenLocation(at)
                p.x >= rect.left && p.x <= rect.right && p.y >= rect.top && p.y <= rect.bottom
            }.map { (_, properties) -> Feature(properties) }
        }
    }

    /** Each Point feature of a FeatureCollection, Feature or bare geometry, with its properties. */
    private fun pointFeatures(geoJson: String): List<Pair<LatLng, JSONObject?>> {
        val root = runCatching { JSONObject(geoJson) }.getOrNull() ?: return emptyList()
        val features = when (root.optString("type")) {
            "FeatureCollection" -> root.optJSONArray("features")
                ?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()
            "Feature" -> listOf(root)
            else -> listOf(JSONObject().put("geometry", root))
        }
        return features.mapNotNull { feature ->
            val geometry = feature.optJSONObject("geometry")
            val coords = geometry?.optJSONArray("coordinates")
            if (geometry?.optString("type") != "Point" || coords == null || coords.length() < 2) return@mapNotNull null
            LatLng(coords.optDouble(1), coords.optDouble(0)) to feature.optJSONObject("properties")
        }
    }
}
