// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.android.maps

class UiSettings internal constructor() {
    var isRotateGesturesEnabled: Boolean = true
}
