/*
 * Shows one generated route, picked by index from the routes held in RouteHolder, with its map
 * line, distance and climb chips, elevation profile and provenance note. If the index matches no
 * held route, only a header and an empty state are shown. Saving runs in a coroutine that calls
 * the generation repository, disables the save button while it runs, and then shows the outcome as
 * a message. Walking the route is left entirely to the onWalkThis callback.
 */
package com.draratra.app.ui.generate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.draratra.app.data.repository.RouteHolder
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.components.ElevationProfile
import com.draratra.app.ui.components.EmptyState
import com.draratra.app.ui.components.ScreenHeader
import com.draratra.app.ui.map.RouteLine
import com.draratra.app.ui.map.RouteMapView
import com.draratra.app.util.ApiResult
import com.draratra.app.util.Units
import kotlinx.coroutines.launch

/** Detail of one held candidate route; offers save + walk. */
@Composable
fun RouteDetailScreen(
    index: Int,
    onBack: () -> Unit,
    onWalkThis: () -> Unit,
) {
    // This scope is tied to the composition, so a save still running when the screen leaves is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    val units = ServiceLocator.appPrefs.units
    // getOrNull turns an out-of-range index into null, so with two held routes, index 2 shows the
    // empty state instead of throwing.
    val route = RouteHolder.routes.getOrNull(index)
    // A null message hides the message line at the bottom; the saving flag both disables the save
    // button and changes its label.
    var message by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    if (route == null) {
        Column(modifier = Modifier.fillMaxSize()) {
            ScreenHeader("Walk", onBack = onBack)
            EmptyState("🧭", "Walk not found", "Head back and pick a loop.")
        }
        // Returning early skips the detail layout, which needs a non-null route.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        ScreenHeader(
            title = "This loop",
            subtitle = "Starts and finishes at the same spot.",
            onBack = onBack,
        )
        // Only this one route is drawn, always in the first option colour.
        RouteMapView(
            routes = listOf(RouteLine(route.geometry, OPTION_COLORS[0].toArgb())),
            modifier = Modifier.fillMaxWidth().height(300.dp),
        )
        Column(Modifier.padding(20.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These chips have no-op click handlers and serve only as labels.
                AssistChip(onClick = {}, label = { Text(Units.distance(route.distanceM, units)) })
                AssistChip(onClick = {}, label = { Text(Units.ascent(route.ascentM, units) + " climb") })
                if (route.isLoop) {
                    AssistChip(onClick = {}, label = { Text("Loop") })
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("How hilly", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            ElevationProfile(route.gradientProfile)

            Spacer(Modifier.height(16.dp))
            // Falls back to a generic data disclaimer when RouteHolder has no provenance text.
            Text(
                RouteHolder.provenance ?: "Generated from open footpath data — not legally definitive. Check signage on the ground.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.height(20.dp))
            Button(
                onClick = {
                    saving = true
                    message = null
                    scope.launch {
                        // The saved title is built from the same distance text the first chip
                        // shows, in the user's chosen units.
                        val title = "Loop · ${Units.distance(route.distanceM, units)}"
                        // Provenance and the active region pack id are read when the button is
                        // tapped, not when the screen first composed.
                        val r = ServiceLocator.generationRepository.save(
                            route, title, RouteHolder.provenance,
                            ServiceLocator.appPrefs.activeRegionPackId,
                        )
                        // saving is reset on both result branches, so the button re-enables after
                        // a success or an error.
                        saving = false
                        // Errors show the repository's own message text rather than a fixed
                        // string.
                        message = when (r) {
                            is ApiResult.Success -> "Saved to your routes."
                            is ApiResult.Error -> r.message
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
            ) { Text(if (saving) "Saving…" else "Save for later") }

            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onWalkThis, modifier = Modifier.fillMaxWidth()) {
                Text("Walk this loop")
            }

            // Success and error messages use the same primary-coloured line below both buttons.
            message?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
