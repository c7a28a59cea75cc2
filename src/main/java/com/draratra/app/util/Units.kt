/*
 * Formats distances, ascents and byte counts as display strings; any units value other than
 * exactly "metric" gives miles and feet.
 */
package com.draratra.app.util

import kotlin.math.roundToInt

/** Metric/imperial formatting. */
object Units {
    const val METRES_PER_MILE = 1609.344
    const val METRES_PER_FOOT = 0.3048

    fun distance(metres: Double, units: String): String =
        if (units == "metric") "%.1f km".format(metres / 1000)
        else "%.1f mi".format(metres / METRES_PER_MILE)

    fun ascent(metres: Double, units: String): String =
        if (units == "metric") "${metres.roundToInt()} m"
        else "${(metres / METRES_PER_FOOT).roundToInt()} ft"

    /** Human-readable byte size. */
    fun bytes(n: Long): String {
        if (n < 1024) return "$n B"
        val units = listOf("KB", "MB", "GB")
        var value = n / 1024.0
        var i = 0
        // Divides by 1024 until below 1024 or GB is reached, so 3,221,225,472 bytes shows as 3.0
        // GB.
        while (value >= 1024 && i < units.size - 1) {
            value /= 1024
            i++
        }
        return "%.1f %s".format(value, units[i])
    }
}
