/*
 * Shows routes over an offline map in Compose by hosting a MapLibre MapView through AndroidView.
 * It picks a region pack from the service locator's prefs and store, then builds the style with
 * MapStyle.offline, or uses a background-only style when no pack is installed. Once the style has
 * loaded, each route gets its own GeoJSON source and two line layers, and the camera is fitted to
 * every route point. `linePoints` parses the geometry only to find camera points; drawing uses the
 * raw geometry string.
 */
package com.draratra.app.ui.map

import android.graphics.Color

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import com.draratra.app.di.ServiceLocator

import org.json.JSONObject
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Background-only style so the map still loads with a plain surface when no pack is installed.
 */
private const val PLACEHOLDER_STYLE = """
{ "version": 8, "sources": {}, "layers": [
  { "id": "background", "type": "background", "paint": { "background-color": "#DDE8D8" } } ] }
"""

/** GeoJSON LineString ("[lon,lat],…") → MapLibre LatLngs (lat,lon). */
private fun linePoints(geometry: String): List<LatLng> = try {
    // Expects a bare LineString geometry object; malformed JSON or a missing "coordinates" array
    // throws, and the route then adds no points to the camera fit.
    val coords = JSONObject(geometry).getJSONArray("coordinates")
    (0 until coords.length()).map { i ->
        val c = coords.getJSONArray(i)
        // GeoJSON stores [lon, lat], so [-1.5, 53.4] becomes LatLng(53.4, -1.5).
        LatLng(c.getDouble(1), c.getDouble(0))
    }
} catch (_: Exception) {
    emptyList()
}

/**
 * The map: the installed region's vector tiles rendered offline,
 * with the given routes drawn on top.
 */
@Composable
fun RouteMapView(
    routes: List<RouteLine>,
    modifier: Modifier = Modifier,
) {
    val mapView = rememberMapViewWithLifecycle()
    val store = ServiceLocator.packStore
    val prefs = ServiceLocator.appPrefs

    // Use the active region pack; fall back to any installed pack if it is
    // no longer installed (or none was picked yet).
    val picked = prefs.activeRegionPackId?.takeIf { store.isMapInstalled(it) }
    // The saved pack id is kept only while it is still installed; otherwise the first installed id
    // is used, and packId is null only when none is installed.
    val packId = picked ?: store.installedIds().firstOrNull()

    // Only factory reads styleJson and routes, and AndroidView runs factory when it first creates
    // the view.
    val styleJson = if (packId != null) {
        // No placesPath is passed, so this map has no place circles; access land is included only
        // when its file exists.
        MapStyle.offline(
            tilesPath = store.tiles(packId).absolutePath,
            accessLandPath = store.accessLand(packId).takeIf { it.exists() }?.absolutePath,
        )
    } else PLACEHOLDER_STYLE

    AndroidView(
        modifier = modifier,
        factory = {
            mapView.getMapAsync { map ->
                // No rotate gesture.
                map.uiSettings.isRotateGesturesEnabled = false

                // Route sources and layers must be added in this callback, after the style has
                // loaded, and being added after the style's own layers puts them on top.
                map.setStyle(Style.Builder().fromJson(styleJson)) { style ->
                    val allPoints = mutableListOf<LatLng>()
                    routes.forEachIndexed { i, route ->
                        allPoints += linePoints(route.geometry)
                        // Index-based ids keep each route's source and layer ids distinct within
                        // the style.
                        val srcId = "route_$i"
                        style.addSource(GeoJsonSource(srcId, route.geometry))
                        // white casing + coloured line for legibility
                        style.addLayer(
                            LineLayer("route_casing_$i", srcId).withProperties(
                                PropertyFactory.lineColor(Color.WHITE),
                                PropertyFactory.lineWidth(8f),
                                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                            ),
                        )
                        // Added after the casing, so the 4.5 px coloured line sits on the 8 px
                        // white one, leaving a 1.75 px white edge on each side.
                        style.addLayer(
                            LineLayer("route_line_$i", srcId).withProperties(
                                PropertyFactory.lineColor(route.color),
                                PropertyFactory.lineWidth(4.5f),
                                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                            ),
                        )
                    }
                    if (allPoints.isNotEmpty()) {
                        // Building bounds can fail, for instance when all points give no area, so
                        // the failure path below handles it.
                        runCatching {
                            val bounds = LatLngBounds.Builder().includes(allPoints).build()
                            // Keeps 140 px of padding between the routes and each edge of the
                            // view.
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 140))
                        }.onFailure {
                            // Fall back to a simple centre/zoom.
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(allPoints.first(), 13.0))
                        }
                    }
                }
            }
            mapView
        },
    )
}
