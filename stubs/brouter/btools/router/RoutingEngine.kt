// Plain stand-in for BRouter with only the members the app calls (no real routing data), so the app's code runs here.
package btools.router

import java.io.File
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Instead of following paths, each leg runs along a grid: north/south to the next waypoint's
 * latitude, then east/west to its longitude, with a point about every 25 m. No heights: elev and
 * ascend are 0.
 */
class RoutingEngine(
    outfileBase: String?,
    logfileBase: String?,
    private val segmentDir: File,
    private val waypoints: List<OsmNodeNamed>,
    private val routingContext: RoutingContext,
) {
    var errorMessage: String? = null
        private set
    var foundTrack: OsmTrack? = null
        private set

    fun doRun(maxRunningTime: Long) {
        foundTrack = null
        val profile = routingContext.localFunction
        errorMessage = when {
            profile == null || !File(profile).exists() -> "routing profile not found: $profile"
            segmentDir.listFiles { f -> f.isFile && f.name.endsWith(".rd5") }.isNullOrEmpty() ->
                "no walking data (*.rd5 segment files) in $segmentDir"
            waypoints.size < 2 -> "at least 2 waypoints are needed, got ${waypoints.size}"
            else -> {
                foundTrack = gridTrack()
                null
            }
        }
    }

    private fun gridTrack(): OsmTrack {
        val points = mutableListOf(waypoints.first().let { it.ilon to it.ilat })
        for (next in waypoints.drop(1)) {
            addLine(points, points.last().first, next.ilat)  // north/south
            addLine(points, next.ilon, next.ilat)            // then east/west
        }
        val distance = points.zipWithNext { a, b -> haversine(a, b) }.sum()
        return OsmTrack(points.map { (lon, lat) -> OsmPathElement(lon, lat, 0.0) }, distance, 0.0)
    }

    /** Adds points from the last one to (toLon, toLat), about 25 m apart; none if they are the same. */
    private fun addLine(points: MutableList<Pair<Int, Int>>, toLon: Int, toLat: Int) {
        val (fromLon, fromLat) = points.last()
        val steps = ceil(haversine(fromLon to fromLat, toLon to toLat) / 25.0).toInt()
        for (i in 1..steps) {
            val f = i.toDouble() / steps
            points += (fromLon + (toLon - fromLon) * f).roundToInt() to (fromLat + (toLat - fromLat) * f).roundToInt()
        }
    }

    /** Great-circle distance in metres between two (ilon, ilat) points. */
    private fun haversine(a: Pair<Int, Int>, b: Pair<Int, Int>): Double {
        val aLat = Math.toRadians(a.second / 1e6 - 90.0)
        val bLat = Math.toRadians(b.second / 1e6 - 90.0)
        val dLat = bLat - aLat
        val dLon = Math.toRadians((b.first - a.first) / 1e6)
        val h = sin(dLat / 2).let { it * it } + cos(aLat) * cos(bLat) * sin(dLon / 2).let { it * it }
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }
}
