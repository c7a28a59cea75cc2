// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.android.camera

import org.maplibre.android.maps.MapLibreMap

/** A camera move, worked out against the map it is applied to. */
class CameraUpdate internal constructor(internal val positionFor: (MapLibreMap) -> CameraPosition)
