// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Web-Mercator projection of the map's current camera: 256 px tiles scaled by the display density,
 * the camera target at the centre of the view (0,0 while the view has no size).
 */
class Projection internal constructor(private val map: MapLibreMap) {
    private val density get() = map.view.resources.displayMetrics.density

    fun toScreenLocation(point: LatLng): PointF {
        val (x, y) = WebMercator.toScreen(point, map.cameraPosition, density, map.view.width, map.view.height)
        return PointF(x.toFloat(), y.toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng =
        WebMercator.fromScreen(point.x.toDouble(), point.y.toDouble(), map.cameraPosition, density, map.view.width, map.view.height)
}

/** The projection maths, kept free of Android types. x and y are fractions of the world (0..1). */
internal object WebMercator {
    fun worldSize(zoom: Double, density: Float) = 256.0 * density * 2.0.pow(zoom)
    fun x(longitude: Double) = (longitude + 180.0) / 360.0
    fun y(latitude: Double) = 0.5 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / (2 * PI)
    fun longitude(x: Double) = x * 360.0 - 180.0
    fun latitude(y: Double) = Math.toDegrees(2 * atan(exp((0.5 - y) * 2 * PI)) - PI / 2)

    fun toScreen(point: LatLng, camera: CameraPosition, density: Float, width: Int, height: Int): Pair<Double, Double> {
        val size = worldSize(camera.zoom, density)
        return Pair(
            (x(point.longitude) - x(camera.target.longitude)) * size + width / 2.0,
            (y(point.latitude) - y(camera.target.latitude)) * size + height / 2.0,
        )
    }

    fun fromScreen(sx: Double, sy: Double, camera: CameraPosition, density: Float, width: Int, height: Int): LatLng {
        val size = worldSize(camera.zoom, density)
        return LatLng(
            latitude((sy - height / 2.0) / size + y(camera.target.latitude)),
            longitude((sx - width / 2.0) / size + x(camera.target.longitude)),
        )
    }
}
