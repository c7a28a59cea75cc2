package com.draratra.app.data.routing

import android.content.Context
import android.util.Log
import btools.router.OsmNodeNamed
import btools.router.OsmPathElement
import btools.router.OsmTrack
import btools.router.RoutingContext
import btools.router.RoutingEngine
import com.draratra.app.data.pack.PackStore
import com.draratra.app.data.remote.dto.GeneratedRouteDto
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline loop routing via BRouter (engine + foot profile, assets/brouter/).
 * Needs the pack's routing segments installed. Generates several loop candidates around the
 * start by routing through three waypoints spread on a circle and back, then ranks them by closeness to the target distance.
 */
class OnDeviceRouter(private val context: Context, private val store: PackStore) {

    /**
     * Mean Earth radius in metres, used by destPoint and haversine.
     */
    private val EARTH = 6_371_000.0

    private fun ensureProfile(): File {
        val dir = File(context.filesDir, "brouter/profiles2")
        dir.mkdirs()
        copyAsset("brouter/lookups.dat", File(dir, "lookups.dat"))
        val prof = File(dir, "foot.brf")
        copyAsset("brouter/foot.brf", prof)
        return prof
    }

    private fun copyAsset(assetPath: String, dest: File) {
        // A file that already exists with content is reused, and an empty file is copied again.
        if (dest.exists() && dest.length() > 0) return
        context.assets.open(assetPath).use { input -> FileOutputStream(dest).use { input.copyTo(it) } }
    }

    fun available(packId: String?) = packId != null && store.isRoutingInstalled(packId)

    /** Generate up to [count] loop candidates near the target distance. Empty if no seed yields a route. */
    suspend fun generateLoops(
        packId: String, lat: Double, lon: Double, targetDistanceM: Double, count: Int = 3, seeds: Int = 6,
    ): List<GeneratedRouteDto> = withContext(Dispatchers.Default) {
        val prof = ensureProfile()
        val segDir = store.routing(packId)
        // Radius of the via circle. For a 5000 m target it is about 676 m (5000 / 2π × 0.85). The
        // straight legs from the start to three points 120° apart and back add up to about 7.2 ×
        // r, roughly 4.9 km, and roads then add length on top of that.
        val offset = targetDistanceM / (2 * Math.PI) * 0.85  // circle radius for a loop of roughly the target length
        val out = mutableListOf<GeneratedRouteDto>()
        for (i in 0 until seeds) {
            // Each seed turns the via triangle by 360/seeds degrees, starting at 20°. With 6
            // seeds, seeds i and i+2 reach the same three points in a rotated order, so their
            // candidates can come out nearly identical.
            val base = i * 360.0 / seeds + 20.0
            val mids = listOf(base, base + 120, base + 240).map { destPoint(lat, lon, it, offset) }
            val wps = buildList {
                add(node(lat, lon, "from"))
                mids.forEach { add(node(it.first, it.second, "via")) }
                add(node(lat, lon, "to"))
            }
            try {
                val track = route(prof, segDir, wps)
                out += toDto(track, lat, lon, seed = i)
            } catch (_: Throwable) {
                // no route for this seed (e.g. missing segments) - skip, maybe other seeds succeed
            }
        }
        out.sortBy { abs(it.distanceM - targetDistanceM) }  // closest to target first
        // keep only candidates differing by at least 200 m from those already picked
        val picked = mutableListOf<GeneratedRouteDto>()
        for (dto in out) {
            // Since out is sorted, the first route kept within each 200 m band is the one closest
            // to the target.
            if (picked.none { abs(it.distanceM - dto.distanceM) < 200.0 }) picked += dto
            if (picked.size >= count) break
        }
        picked
    }

    private fun route(prof: File, segDir: File, waypoints: List<OsmNodeNamed>): OsmTrack {
        val rc = RoutingContext()
        rc.localFunction = prof.absolutePath
        val engine = RoutingEngine(null, null, segDir, waypoints, rc)
        engine.doRun(0L)            // synchronous
        engine.errorMessage?.let {
            Log.w("DraratraRouter", "BRouter: $it")
            throw IllegalStateException(it)
        }
        // Both failure paths throw, so generateLoops skips that seed.
        return engine.foundTrack ?: throw IllegalStateException("no track")
    }

    private fun node(lat: Double, lon: Double, name: String) = OsmNodeNamed().apply {
        // BRouter takes microdegrees shifted by +180/+90 so they are never negative, and +0.5 then
        // rounds. For example, lon 13.4 becomes 193,400,000.
        ilon = ((lon + 180.0) * 1_000_000 + 0.5).toInt()
        ilat = ((lat + 90.0) * 1_000_000 + 0.5).toInt()
        this.name = name
    }

    /** OsmTrack -> app route: GeoJSON LineString + distance (m) + ascent (m) + a sparkline elevation profile. */
    private fun toDto(track: OsmTrack, lat: Double, lon: Double, seed: Int): GeneratedRouteDto {
        val coords = JSONArray()
        val elev = mutableListOf<List<Double>>()
        var cum = 0.0
        var prevLat = 0.0; var prevLon = 0.0
        track.nodes.forEachIndexed { idx, e: OsmPathElement ->
            val xlon = e.iLon / 1_000_000.0 - 180.0
            val ylat = e.iLat / 1_000_000.0 - 90.0
            coords.put(JSONArray().put(xlon).put(ylat))
            // The first node adds no distance, so the 0.0 placeholders in prevLat and prevLon are
            // never measured.
            if (idx > 0) cum += haversine(prevLat, prevLon, ylat, xlon)
            prevLat = ylat; prevLon = xlon
            elev.add(listOf(cum.roundToInt().toDouble(), e.elev.roundToInt().toDouble()))
        }
        // This thins the profile to about 80 points. With 500 nodes, step is 6, which keeps about
        // 84 points. The last point is always kept, so the profile ends at the full distance.
        val step = maxOf(1, elev.size / 80)
        val thinned = elev.filterIndexed { i, _ -> i % step == 0 || i == elev.size - 1 }
        val geo = JSONObject().apply { put("type", "LineString"); put("coordinates", coords) }.toString()
        return GeneratedRouteDto(track.distance, track.ascend, track.ascend, lat, lon, true, geo, thinned, seed)
    }

    private fun destPoint(lat: Double, lon: Double, bearingDeg: Double, distM: Double): Pair<Double, Double> {
        val brg = Math.toRadians(bearingDeg); val d = distM / EARTH
        val la1 = Math.toRadians(lat); val lo1 = Math.toRadians(lon)
        val la2 = asin(sin(la1) * cos(d) + cos(la1) * sin(d) * cos(brg))
        val lo2 = lo1 + atan2(sin(brg) * sin(d) * cos(la1), cos(d) - sin(la1) * sin(la2))
        return Math.toDegrees(la2) to Math.toDegrees(lo2)
    }

    private fun haversine(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val dLat = Math.toRadians(bLat - aLat); val dLon = Math.toRadians(bLon - aLon)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLon / 2).let { it * it }
        return 2 * EARTH * asin(sqrt(a))
    }
}
