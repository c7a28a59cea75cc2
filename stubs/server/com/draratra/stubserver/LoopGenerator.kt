// Stand-in for the app's backend API, used by tests and the start command; not part of the app.
// Route generation: plain circles through the start point with made-up smooth terrain, no map data.
package com.draratra.stubserver

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object LoopGenerator {
    const val PROVENANCE = "Simple geometric loops (circles through your start) made by the stand-in " +
        "test server, not routed on footpath data; heights are invented."

    private const val EARTH_RADIUS_M = 6_371_000.0
    private const val BASE_ELEVATION_M = 120.0
    private val SIZE_STEPS = listOf(0, -1, 1, -2, 2) // each candidate's size differs by 5% of the target

    fun generate(body: JSONObject): JSONObject {
        val lat = body.number("lat") ?: badRequest("lat is required.")
        val lon = body.number("lon") ?: badRequest("lon is required.")
        if (lat !in -85.0..85.0 || lon !in -180.0..180.0) badRequest("lat or lon is out of range.")
        val target = body.number("targetDistanceM") ?: badRequest("targetDistanceM is required.")
        if (target <= 0 || target > 100_000) badRequest("targetDistanceM must be above 0 and at most 100000 metres.")
        val maxGradient = body.number("maxGradientPercent")?.coerceAtLeast(0.0)
        val count = (body.number("count")?.toInt() ?: 3).coerceIn(1, 5)
        val routes = (0 until count).map { loop(lat, lon, target, maxGradient, it, count) }
        return json("source" to "server", "provenance" to PROVENANCE, "routes" to jsonArray(routes))
    }

    /** Candidate [index]: a ring of points on a circle through the start, heading off on its own bearing. */
    private fun loop(lat: Double, lon: Double, target: Double, maxGradient: Double?, index: Int, count: Int): JSONObject {
        val radius = target * (1 + 0.05 * SIZE_STEPS[index]) / (2 * PI)
        val bearing = 30.0 + index * 360.0 / count
        val (centreLat, centreLon) = destination(lat, lon, bearing, radius)
        val segments = (20 + target / 500).toInt().coerceIn(24, 35)
        val points = (0..segments).map { k ->
            if (k == 0 || k == segments) lat to lon
            else destination(centreLat, centreLon, bearing + 180 + 360.0 * k / segments, radius)
                .let { (pLat, pLon) -> round(pLat * 1e6) / 1e6 to round(pLon * 1e6) / 1e6 }
        }
        val cumulative = DoubleArray(points.size)
        for (k in 1..segments) cumulative[k] = cumulative[k - 1] + haversine(points[k - 1], points[k])

        // Scale the made-up relief down (with a 10% margin) so no stretch is steeper than allowed.
        val relief = points.map { (pLat, pLon) -> terrain(pLat, pLon) }
        val steepest = (1..segments).maxOf { k ->
            val run = cumulative[k] - cumulative[k - 1]
            if (run > 0) abs(relief[k] - relief[k - 1]) / run * 100 else 0.0
        }
        val scale = if (maxGradient == null || steepest <= 0) 1.0 else min(1.0, 0.9 * maxGradient / steepest)
        val elevations = relief.map { r2(BASE_ELEVATION_M + scale * it) }
        val rises = elevations.zipWithNext { a, b -> b - a }

        val geometry = json(
            "type" to "LineString",
            "coordinates" to jsonArray(points.map { (pLat, pLon) -> JSONArray().put(pLon).put(pLat) }),
        )
        return json(
            "distanceM" to r2(cumulative.last()),
            "ascentM" to r2(rises.filter { it > 0 }.sum()),
            "descentM" to r2(-rises.filter { it < 0 }.sum()),
            "startLat" to lat,
            "startLon" to lon,
            "isLoop" to true,
            "geometry" to geometry.toString(),
            "gradientProfile" to jsonArray(points.indices.map { JSONArray().put(r2(cumulative[it])).put(elevations[it]) }),
            "seed" to index,
        )
    }

    /** Smooth invented height above the base, in metres, with hills a kilometre or two across. */
    private fun terrain(lat: Double, lon: Double): Double =
        40 * sin(lat * 300) + 25 * cos(lon * 200) + 10 * sin((lat - lon) * 500)

    private fun destination(lat: Double, lon: Double, bearingDeg: Double, distanceM: Double): Pair<Double, Double> {
        val d = distanceM / EARTH_RADIUS_M
        val b = Math.toRadians(bearingDeg)
        val lat1 = Math.toRadians(lat)
        val lat2 = asin(sin(lat1) * cos(d) + cos(lat1) * sin(d) * cos(b))
        val dLon = atan2(sin(b) * sin(d) * cos(lat1), cos(d) - sin(lat1) * sin(lat2))
        val lon2 = (lon + Math.toDegrees(dLon) + 540) % 360 - 180
        return Math.toDegrees(lat2) to lon2
    }

    private fun haversine(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dLat = Math.toRadians(b.first - a.first)
        val dLon = Math.toRadians(b.second - a.second)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLon / 2).let { it * it }
        return 2 * EARTH_RADIUS_M * asin(sqrt(min(1.0, h)))
    }

    private fun r2(x: Double) = round(x * 100) / 100
}
