/*
 * Shows the walk in progress from WalkRecorder's state flow: the planned loop and recorded track
 * on a map, plus distance, elapsed time and climb. Every control passes the current wall-clock
 * time to WalkRecorder, which owns the timing. Finishing also stops WalkRecordingService before
 * navigating on. formatDuration renders, for example, 3725 s as 1:02:05.
 */
package com.draratra.app.ui.walk

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.components.ScreenHeader
import com.draratra.app.ui.generate.OPTION_COLORS
import com.draratra.app.ui.map.RouteLine
import com.draratra.app.ui.map.RouteMapView
import com.draratra.app.util.Units
import com.draratra.app.walk.WalkRecorder
import com.draratra.app.walk.WalkRecordingService
import kotlinx.coroutines.delay

/** The walk in progress: live figures, pause / resume and finish. */
@Composable
fun ActiveWalkScreen(onFinished: () -> Unit) {
    val context = LocalContext.current
    val units = ServiceLocator.appPrefs.units
    // collectAsState recomposes the screen on each new recorder state, such as a fresh point or a
    // pause.
    val state by WalkRecorder.state.collectAsState()
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, this ticker starts once and is cancelled when the screen leaves composition;
    // it keeps the shown time moving between location updates.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Walking", if (state.paused) "Paused" else "Recording your loop.")
        // The planned loop uses the first option colour and the recorded track the second. The
        // track appears only from two points on, since one point makes no line. A walk without a
        // plan shows just the track.
        RouteMapView(
            routes = listOfNotNull(
                state.plannedGeometry?.let { RouteLine(it, OPTION_COLORS[0].toArgb()) },
                state.points.takeIf { it.size >= 2 }?.let { RouteLine(WalkRecorder.geometry(it), OPTION_COLORS[1].toArgb()) },
            ),
            modifier = Modifier.fillMaxWidth().height(280.dp),
        )
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(Units.distance(state.distanceM, units), style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.primary)
            Text("Time ${formatDuration(WalkRecorder.elapsedSeconds(state, now))} · ${Units.ascent(state.ascentM, units)} climb")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (state.paused) {
                    OutlinedButton(onClick = { WalkRecorder.resume(System.currentTimeMillis()) }) { Text("Resume") }
                } else {
                    OutlinedButton(onClick = { WalkRecorder.pause(System.currentTimeMillis()) }) { Text("Pause") }
                }
                // The recorder is stopped first with the finish time, then the service, then the
                // app navigates, so the summary screen reads an already stopped state.
                Button(onClick = {
                    WalkRecorder.stop(System.currentTimeMillis())
                    context.stopService(Intent(context, WalkRecordingService::class.java))
                    onFinished()
                }) { Text("Finish") }
            }
        }
    }
}

/** Seconds as h:mm:ss. */
internal fun formatDuration(seconds: Long): String =
    "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
