// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.WebMercator
import kotlin.math.log2
import kotlin.math.min

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { CameraPosition(latLng, zoom) }

    /** Centres the bounds (in projected space) at the largest zoom that fits them inside the view less [padding] px each side; zoom 12 if the view has no size. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        fitBounds(bounds, padding, map.view.width, map.view.height, map.view.resources.displayMetrics.density)
    }

    internal fun fitBounds(bounds: LatLngBounds, padding: Int, width: Int, height: Int, density: Float): CameraPosition {
        val west = WebMercator.x(bounds.west)
        val east = WebMercator.x(bounds.east)
        val north = WebMercator.y(bounds.north)
        val south = WebMercator.y(bounds.south)
        val centre = LatLng(WebMercator.latitude((north + south) / 2), WebMercator.longitude((west + east) / 2))
        if (width <= 0 || height <= 0) return CameraPosition(centre, 12.0)
        val world = WebMercator.worldSize(0.0, density)
        // One of the spans may be zero (e.g. points on one meridian); dividing by it gives Infinity, which min() skips.
        val scale = min(
            (width - 2 * padding).coerceAtLeast(1) / ((east - west) * world),
            (height - 2 * padding).coerceAtLeast(1) / ((south - north) * world),
        )
        return CameraPosition(centre, log2(scale))
    }
}
