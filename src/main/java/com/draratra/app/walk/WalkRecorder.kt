/*
 * Keeps one shared record of a live walk as an immutable State published through a StateFlow.
 * start opens a record, addLocation extends the track and its totals only while recording and not
 * paused, pause and resume add up paused time, and stop freezes the record. Each mutator reads the
 * current value and writes back a copy, so readers only see whole snapshots. The ascent reference
 * elevation sits outside State in refEle, which start and reset clear.
 */
package com.draratra.app.walk

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory recorder for a live walk.
 */
object WalkRecorder {
    /** Mean Earth radius in metres. */
    private const val EARTH = 6_371_000.0

    data class Pt(val lat: Double, val lon: Double, val ele: Double, val t: Long)

    data class State(
        val recording: Boolean = false,
        val paused: Boolean = false,
        val points: List<Pt> = emptyList(),
        val distanceM: Double = 0.0,
        val ascentM: Double = 0.0,
        val startedAtMs: Long = 0,
        val stoppedAtMs: Long = 0,
        val pausedMs: Long = 0,
        val pauseStartedMs: Long = 0,
        val plannedGeometry: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Last accepted elevation, for hysteresis ascent (ignores <3 m noise). */
    private var refEle: Double? = null

    fun start(plannedGeometry: String?, nowMs: Long) {
        refEle = null
        _state.value = State(
            recording = true,
            startedAtMs = nowMs,
            plannedGeometry = plannedGeometry,
        )
    }

    /** Feed a new GPS position while recording and not paused. */
    fun addLocation(lat: Double, lon: Double, ele: Double, tMs: Long) {
        val s = _state.value
        if (!s.recording || s.paused) return
        var distance = s.distanceM
        var ascent = s.ascentM
        val last = s.points.lastOrNull()
        if (last != null) distance += haversine(last.lat, last.lon, lat, lon)
        val ref = refEle
        when {
            ref == null -> refEle = ele
            // Ascent grows only after climbing more than 3 m above the reference: from 100 m, a
            // reading of 102 changes nothing, then 104 adds 4 m and moves the reference to 104.
            ele > ref + 3.0 -> {
                ascent += ele - ref
                refEle = ele
            }
            // Dropping lowers the reference, so a later climb is measured from the lowest point.
            ele < ref -> refEle = ele
        }
        _state.value = s.copy(
            points = s.points + Pt(lat, lon, ele, tMs),
            distanceM = distance,
            ascentM = ascent,
        )
    }

    fun pause(nowMs: Long) {
        val s = _state.value
        if (s.recording && !s.paused) _state.value = s.copy(paused = true, pauseStartedMs = nowMs)
    }

    fun resume(nowMs: Long) {
        val s = _state.value
        if (s.recording && s.paused) {
            // Adds this pause's length to the total; paused at 10,000 and resumed at 25,000 adds
            // 15,000 ms.
            _state.value = s.copy(
                paused = false,
                pausedMs = s.pausedMs + (nowMs - s.pauseStartedMs),
            )
        }
    }

    fun stop(nowMs: Long): State {
        val s = _state.value
        // Stopping during a pause closes that pause, so pausedMs includes it.
        val stopped = s.copy(
            recording = false,
            paused = false,
            stoppedAtMs = nowMs,
            pausedMs = if (s.paused) s.pausedMs + (nowMs - s.pauseStartedMs) else s.pausedMs,
        )
        _state.value = stopped
        return stopped
    }

    fun reset() {
        _state.value = State()
        refEle = null
    }

    fun elapsedSeconds(state: State, nowMs: Long): Long {
        if (state.startedAtMs == 0L) return 0
        // A pause still in progress counts up to nowMs, so elapsed time stops advancing while
        // paused.
        val pausedTotal =
            if (state.paused) state.pausedMs + (nowMs - state.pauseStartedMs) else state.pausedMs
        // For example, a start of 0, a now of 125,000 and 20,000 paused give 105 s; the result
        // never goes below zero.
        return ((nowMs - state.startedAtMs - pausedTotal) / 1000).coerceAtLeast(0)
    }

    /** The recorded track as a GeoJSON LineString. */
    fun geometry(points: List<Pt>): String = JSONObject().apply {
        put("type", "LineString")
        // Each GeoJSON position is longitude then latitude; elevation and time are not written.
        put(
            "coordinates",
            JSONArray().apply { points.forEach { put(JSONArray().put(it.lon).put(it.lat)) } },
        )
    }.toString()

    private fun haversine(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val dLat = Math.toRadians(bLat - aLat)
        val dLon = Math.toRadians(bLon - aLon)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) *
            sin(dLon / 2) * sin(dLon / 2)
        // Great-circle distance in metres on a sphere with radius EARTH.
        return 2 * EARTH * asin(sqrt(h))
    }
}
