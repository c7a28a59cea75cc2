// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.android.geometry

class LatLngBounds internal constructor(
    internal val north: Double,
    internal val south: Double,
    internal val east: Double,
    internal val west: Double,
) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun includes(latLngs: List<LatLng>): Builder = apply { points += latLngs }

        /** @throws IllegalStateException when fewer than two distinct points were included. */
        fun build(): LatLngBounds {
            check(points.distinct().size >= 2) { "Cannot create LatLngBounds from fewer than two distinct points" }
            return LatLngBounds(
                north = points.maxOf { it.latitude },
                south = points.minOf { it.latitude },
                east = points.maxOf { it.longitude },
                west = points.minOf { it.longitude },
            )
        }
    }
}
