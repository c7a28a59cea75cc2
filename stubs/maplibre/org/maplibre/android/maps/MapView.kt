// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

/** A blank view holding one [MapLibreMap]; a tap (down then up within the touch slop) clicks the map. */
class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private var down: PointF? = null

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    // Lifecycle: nothing to start or release here.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> down = PointF(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                val start = down
                down = null
                val slop = ViewConfiguration.get(context).scaledTouchSlop
                if (start != null && hypot(event.x - start.x, event.y - start.y) <= slop) {
                    map.click(PointF(event.x, event.y))
                }
            }
            MotionEvent.ACTION_CANCEL -> down = null
        }
        return true
    }
}
