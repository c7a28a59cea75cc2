/*
 * Lets the user pick a walk length and hilliness, then builds loop routes from a start point and
 * passes them on through RouteHolder. The button calls onFind, which asks for location permission
 * only when PlanStart has no start point and no location permission is granted. It then runs
 * runGenerate in the composition's coroutine scope. runGenerate finds the coordinates, tries the
 * on-device router for the active region pack and otherwise falls back to the generation
 * repository, storing routes and provenance before calling onShowOptions. The generating and note
 * states drive the button's spinner and the message under the button.
 */
package com.draratra.app.ui.home

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.draratra.app.data.repository.PlanStart
import com.draratra.app.data.repository.RouteHolder
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.components.ScreenHeader
import com.draratra.app.util.currentDeviceLocation
import com.draratra.app.util.ApiResult
import kotlinx.coroutines.launch

/**
 * Pairs a chip label with the distance in metres that is passed as the target loop length.
 */
private data class LengthChoice(val label: String, val metres: Double)

/**
 * A chip's position in this list is the value stored in lengthIdx, so the default index 1 means
 * the 9000 m entry; reordering the list changes the default.
 */
private val LENGTHS = listOf(
    LengthChoice("About 1 hour", 5000.0),
    LengthChoice("About 2 hours", 9000.0),
    LengthChoice("About 3 hours", 13000.0),
)

/** "Plan a loop": pick a length and hilliness, then loops are generated
 *  back to the start point. */
@Composable
fun HomeScreen(
    onBack: () -> Unit,
    onShowOptions: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var lengthIdx by remember { mutableStateOf(1) } // default ~2 hours
    var gentle by remember { mutableStateOf(true) }
    /**
     * Stays true while runGenerate is in progress and disables the button, so a second tap cannot
     * start an overlapping run.
     */
    var generating by remember { mutableStateOf(false) }
    /**
     * Cleared at the start of each run and set only on the online path, when it finds no routes or
     * returns an error.
     */
    var note by remember { mutableStateOf<String?>(null) }

    /**
     * A suspend function because it waits for the location and for route generation, so both
     * callers launch it in scope. It fills RouteHolder before calling onShowOptions, so the
     * options screen reads this run's results.
     */
    suspend fun runGenerate() {
        generating = true
        note = null
        // The chosen start point wins when set; else GPS, else the region centre.
        val hasLocPerm = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ).any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        // The device location is read only when a permission is granted; otherwise here is null
        // and the fallback chain moves on.
        val here = if (hasLocPerm) currentDeviceLocation(context) else null
        // Region centre: the stored pack's metadata, else a fixed default.
        val activePack = ServiceLocator.appPrefs.activeRegionPackId
        val packMeta = activePack?.let { ServiceLocator.packStore.readMeta(it) }
        // Lat and lon are resolved separately. With no PlanStart, no location and no active pack,
        // both fall through to the fixed defaults.
        val lat = PlanStart.lat ?: here?.lat ?: packMeta?.centreLat ?: 52.7721
        val lon = PlanStart.lon ?: here?.lon ?: packMeta?.centreLon ?: -1.2062
        // With the default index 1, the target is 9000.0 metres.
        val target = LENGTHS[lengthIdx].metres
        // "Prefer gentle" passes 4.0 and "Any" passes null. Only the online generate call receives
        // this value; the on-device router does not.
        val maxGrade = if (gentle) 4.0 else null
        // Offline first: route on-device against the active pack; an empty
        // result or a failure falls through to the online generator.
        val offline = if (activePack != null && ServiceLocator.onDeviceRouter.available(activePack)) {
            // runCatching turns any exception from the on-device router into an empty list, so a
            // failure takes the online path instead of ending the run.
            runCatching { ServiceLocator.onDeviceRouter.generateLoops(activePack, lat, lon, target) }
                .getOrDefault(emptyList())
        } else emptyList()
        if (offline.isNotEmpty()) {
            RouteHolder.routes = offline
            // Offline results get a fixed provenance text, which replaces whatever an earlier run
            // stored.
            RouteHolder.provenance =
                "Generated offline from OpenStreetMap footpaths (ODbL). Not legally definitive — check signage on the ground."
            // Reset before navigating, so the button is enabled again if the user comes back to
            // this screen.
            generating = false
            onShowOptions()
            return
        }
        // Reached when no pack is active, the router is unavailable for that pack, or the offline
        // attempt returned nothing or threw.
        val res = ServiceLocator.generationRepository.generate(lat, lon, target, maxGrade)
        generating = false
        when (res) {
            is ApiResult.Success -> {
                // Results are stored even when the list is empty. In that case the user stays here
                // and sees the note instead of moving on.
                RouteHolder.routes = res.data.routes
                RouteHolder.provenance = res.data.provenance
                if (res.data.routes.isEmpty()) note = "Couldn't find a loop there. Try a different length."
                else onShowOptions()
            }
            is ApiResult.Error -> note = res.message
        }
    }

    /**
     * The callback ignores the grant result and always starts a run. runGenerate checks
     * permissions again itself, so after a denial the run still goes ahead using the pack centre
     * or the default coordinates.
     */
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { scope.launch { runGenerate() } }

    /**
     * Click handler for the button. It decides whether a permission request must come before
     * generation.
     */
    fun onFind() {
        // A chosen start point needs no device location.
        if (PlanStart.lat != null && PlanStart.lon != null) {
            scope.launch { runGenerate() }
            return
        }
        // The same any-of-two check as in runGenerate: either fine or coarse location is enough to
        // skip the request.
        val hasPerm = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ).any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        // Fine location is requested with coarse, as recent platforms ignore a request for fine
        // alone. A grant of coarse location alone still passes the any-check in runGenerate.
        if (!hasPerm) permLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        else scope.launch { runGenerate() }
    }

    /**
     * Scrolls vertically, so the card and the footer stay reachable on short screens.
     */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        // Name the chosen start in the subtitle when one was picked.
        ScreenHeader(
            title = "Plan a loop",
            subtitle = PlanStart.label?.let { "A loop from $it, back to where you start." }
                ?: "Tell me roughly how far and how hilly — I'll find you a loop back to the start.",
            onBack = onBack,
        )

        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    "How long a walk?",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
                Spacer(modifier = Modifier.height(10.dp))
                // One chip per LENGTHS entry, selected by comparing indices, so only the chip
                // matching lengthIdx shows as selected.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LENGTHS.forEachIndexed { idx, l ->
                        FilterChip(
                            selected = lengthIdx == idx,
                            onClick = { lengthIdx = idx },
                            label = { Text(l.label) },
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    "How hilly?",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
                Spacer(modifier = Modifier.height(10.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both chips write one boolean, so exactly one of the two is always shown as
                    // selected.
                    FilterChip(
                        selected = gentle,
                        onClick = { gentle = true },
                        label = { Text("Prefer gentle") },
                    )
                    FilterChip(
                        selected = !gentle,
                        onClick = { gentle = false },
                        label = { Text("Any") },
                    )
                }

                Spacer(modifier = Modifier.height(18.dp))
                // Disabled while generating is true; it is enabled again on every path through
                // runGenerate that returns.
                Button(
                    onClick = { onFind() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !generating,
                ) {
                    // While a run is in progress, the label is replaced by a small spinner and
                    // progress text.
                    if (generating) {
                        CircularProgressIndicator(
                            modifier = Modifier.height(20.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text("Finding loops…")
                    } else {
                        Text("Find me a loop")
                    }
                }

                // note is a delegated state property, so this null check does not smart-cast it,
                // which is why the next line uses !!.
                if (note != null) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        note!!,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        // A static footer that is always shown below the card.
        Text(
            "Always a loop back to the start.",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
        )
    }
}
