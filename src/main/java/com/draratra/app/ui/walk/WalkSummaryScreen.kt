/*
 * Shows the finished walk from a snapshot of WalkRecorder's state and posts it to the walks
 * repository. It then reports the save outcome and any badges the server returns as newly
 * unlocked. isLoop checks the first and last recorded points to decide the loop flag and the
 * descent that is sent.
 */
package com.draratra.app.ui.walk

import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draratra.app.data.remote.dto.CreateWalkRequest
import com.draratra.app.data.remote.dto.CreateWalkResponse
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.components.ScreenHeader
import com.draratra.app.util.ApiResult
import com.draratra.app.util.Units
import com.draratra.app.walk.WalkRecorder
import java.time.Instant

/** The finished walk's figures; the walk is saved once and newly unlocked badges are shown. */
@Composable
fun WalkSummaryScreen(onBackToMap: () -> Unit) {
    val units = ServiceLocator.appPrefs.units
    // remember pins the state as it was on arrival, so later recorder changes alter neither the
    // figures nor the upload.
    val walk = remember { WalkRecorder.state.value }
    // Measured up to stoppedAtMs rather than the current time, so the figure stays fixed.
    val seconds = WalkRecorder.elapsedSeconds(walk, walk.stoppedAtMs)
    val loop = isLoop(walk.points)
    // produceState has no keys, so the upload runs once each time the screen enters composition;
    // recomposition does not resend it, and value stays null until the call returns.
    val saved by produceState<ApiResult<CreateWalkResponse>?>(null) {
        // Only a walk with a planned route gets a title built from its distance; others send null.
        // startedAt goes out as an ISO-8601 UTC instant.
        value = ServiceLocator.walksRepository.create(
            CreateWalkRequest(
                title = if (walk.plannedGeometry != null) "Loop · ${Units.distance(walk.distanceM, units)}" else null,
                startedAt = Instant.ofEpochMilli(walk.startedAtMs).toString(),
                distanceM = walk.distanceM,
                ascentM = walk.ascentM,
                // A loop ends where it began, so it comes down as far as it climbed.
                descentM = if (loop) walk.ascentM else 0.0,
                durationS = seconds.toInt(),
                source = "recorded",
                isLoop = loop,
                geometry = WalkRecorder.geometry(walk.points),
                regionPackId = ServiceLocator.appPrefs.activeRegionPackId,
            ),
        )
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Walk done", "Nicely walked.")
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(Units.distance(walk.distanceM, units), style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.primary)
            Text("Time ${formatDuration(seconds)} · ${Units.ascent(walk.ascentM, units)} climb")
            // null means the request is still running; an error shows the repository's message.
            when (val r = saved) {
                null -> Text("Saving your walk…")
                is ApiResult.Error -> Text(r.message, color = MaterialTheme.colorScheme.error)
                is ApiResult.Success -> {
                    Text("Saved to your walks.")
                    r.data.newlyUnlocked.forEach { b ->
                        Text("🏅 New badge: ${b.name}", style = MaterialTheme.typography.titleMedium)
                        Text(b.description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Button(onClick = onBackToMap, modifier = Modifier.fillMaxWidth()) { Text("Back to my walks") }
        }
    }
}

/** A walk is a loop when it ends within 250 m of where it started. */
private fun isLoop(points: List<WalkRecorder.Pt>): Boolean {
    // With fewer than two points there is no start-to-end distance to measure.
    if (points.size < 2) return false
    val d = FloatArray(1)
    Location.distanceBetween(points.first().lat, points.first().lon, points.last().lat, points.last().lon, d)
    // distanceBetween writes the metres into d[0]; for example, ends 180 m apart make a loop and
    // ends 300 m apart do not.
    return d[0] < 250f
}
