/*
 * Draws an elevation chart on a full-width canvas 120dp high. Input pairs are filtered, then
 * scaled so the last point's distance spans the width and the elevation range spans the height
 * minus 8px at top and bottom. The shaded area under the line is drawn first, then the line over
 * it, then a faint baseline at the minimum-elevation level.
 */
package com.draratra.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Elevation profile from a list of [distanceMetres, elevationMetres] pairs.
 */
@Composable
fun ElevationProfile(
    profile: List<List<Double>>,
    modifier: Modifier = Modifier,
) {
    val lineColor = MaterialTheme.colorScheme.primary
    val fillColor = MaterialTheme.colorScheme.primaryContainer
    // Inner lists with fewer than two values are dropped, and if fewer than two points remain
    // nothing is drawn.
    val pts = profile.filter { it.size >= 2 }
    if (pts.size < 2) return

    val minElev = pts.minOf { it[1] }
    val maxElev = pts.maxOf { it[1] }
    // The x scale comes from the last point, so points must be in distance order; the floor of 1.0
    // avoids dividing by zero.
    val maxDist = pts.last()[0].coerceAtLeast(1.0)
    // A flat profile gets range 1.0, e.g. all points at 50m map to h - 8, the baseline.
    val eleRange = (maxElev - minElev).coerceAtLeast(1.0)

    // Example: distance 500 with maxDist 1000 on a 300px-wide canvas gives x = 150.
    fun px(dist: Double, w: Float) = (dist / maxDist * w).toFloat()

    // Vertical padding of 8px at top and bottom
    fun py(
        elev: Double,
        h: Float,
    ) = h - 8f - ((elev - minElev) / eleRange).toFloat() * (h - 2 * 8f)

    Canvas(modifier.fillMaxWidth().height(120.dp)) {
        val w = size.width
        val h = size.height

        // Fill path
        val fillPath =
            Path().apply {
                // Starting at bottom-left and ending at bottom-right closes the shape along the
                // canvas bottom edge.
                moveTo(0f, h)
                pts.forEach { (dist, elev) -> lineTo(px(dist, w), py(elev, h)) }
                lineTo(w, h)
                close()
            }
        drawPath(fillPath, fillColor)

        // Stroke path
        val strokePath =
            Path().apply {
                moveTo(px(pts.first()[0], w), py(pts.first()[1], h))
                // The first point is skipped because moveTo already placed it.
                pts.drop(1).forEach { (dist, elev) -> lineTo(px(dist, w), py(elev, h)) }
            }
        drawPath(strokePath, lineColor, style = Stroke(width = 4f))

        // Baseline
        drawLine(
            lineColor.copy(alpha = 0.25f),
            Offset(0f, h - 8f),
            Offset(w, h - 8f),
            strokeWidth = 1f,
        )
    }
}
