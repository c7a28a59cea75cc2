/*
 * Shows an offline map for the active region pack, where tapping a place pin opens a card from
 * which the user can plan a loop or mark the place as explored. MapScreen picks the pack metadata
 * and sets up the MapLibre map once, inside the AndroidView factory. A click listener writes the
 * tapped feature into the shared `selected` state. That state switches the bottom overlay between
 * PlaceCard and a default column with a plan button and a pack info card. Both planning paths set
 * or clear PlanStart before calling onPlanLoop, and explored flags are read and written through
 * appPrefs, keyed by place id.
 */
package com.draratra.app.ui.map

import android.graphics.RectF
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.draratra.app.data.repository.PlanStart
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.components.ScreenHeader
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.Style

/**
 * A style with no sources and one background layer, so the map shows a flat colour rather than
 * nothing when no pack is installed.
 */
private const val PLACEHOLDER_STYLE = """
{ "version": 8, "sources": {}, "layers": [
  { "id": "background", "type": "background", "paint": { "background-color": "#DDE8D8" } } ] }
"""

/**
 * Camera target used only with the placeholder style, when there is no pack metadata.
 */
private val DEFAULT_CENTRE = LatLng(52.7721, -1.2062)

@Composable
fun MapScreen(onPlanLoop: () -> Unit) {
    // The view from rememberMapViewWithLifecycle is the one handed back from the AndroidView
    // factory below.
    val mapView = rememberMapViewWithLifecycle()
    val packStore = ServiceLocator.packStore
    val appPrefs = ServiceLocator.appPrefs

    // Resolve the active pack: prefer the saved active pack if its map is installed, else the first installed.
    val activeId = ServiceLocator.appPrefs.activeRegionPackId
    // This is recomputed only when activeId changes. If the saved id's map is not installed, the
    // first installed id is used instead, and meta is null when nothing is installed, which
    // selects the placeholder style and the "No pack yet" text.
    val meta = remember(activeId) {
        val id = activeId?.takeIf { packStore.isMapInstalled(it) }
            ?: packStore.installedIds().firstOrNull()
        id?.let { packStore.readMeta(it) }
    }
    // A null value means no card is shown. The value is written by the map click listener and by
    // the card's close button.
    val selected = remember { mutableStateOf<SelectedPlace?>(null) }

    Box(Modifier.fillMaxSize()) {
        // The factory runs when the view is created, so the style, camera and click listener are
        // set from the meta value captured at that moment.
        AndroidView(
            factory = { _ ->
                mapView.getMapAsync { map ->
                    map.uiSettings.isRotateGesturesEnabled = false
                    if (meta != null) {
                        val tiles = packStore.tiles(meta.id).absolutePath
                        // The footpath and places files are optional: when a file is missing its
                        // path is null when passed to MapStyle.offline. The tiles path is passed
                        // whether or not the file exists.
                        val footpaths = packStore.accessLand(meta.id).takeIf { it.exists() }?.absolutePath
                        val places = packStore.places(meta.id).takeIf { it.exists() }?.absolutePath
                        map.setStyle(Style.Builder().fromJson(MapStyle.offline(tiles, footpaths, places)))
                        map.cameraPosition = CameraPosition.Builder()
                            .target(LatLng(meta.centreLat, meta.centreLon)).zoom(12.5).build()

                        // Only the pack branch registers a listener, so taps on the placeholder
                        // map never select anything.
                        map.addOnMapClickListener { pt ->
                            val screen = map.projection.toScreenLocation(pt)
                            // The hit box reaches 48 px each way from the tap, a 96 by 96
                            // screen-pixel square, so a pin near the finger still counts. Only the
                            // places layer is searched.
                            val hit = map.queryRenderedFeatures(
                                RectF(screen.x - 48f, screen.y - 48f, screen.x + 48f, screen.y + 48f),
                                MapStyle.PLACES_LAYER,
                            ).firstOrNull()
                            // Returning true consumes the click. On a miss the selection is
                            // cleared, so tapping empty map closes any open card.
                            if (hit != null) {
                                // Missing properties fall back to an empty id and type, the name
                                // "A place", and the tap's own coordinates for lat and lon.
                                selected.value = SelectedPlace(
                                    id = hit.getStringProperty("id") ?: "",
                                    name = hit.getStringProperty("name") ?: "A place",
                                    type = hit.getStringProperty("type") ?: "",
                                    lat = hit.getNumberProperty("lat")?.toDouble() ?: pt.latitude,
                                    lon = hit.getNumberProperty("lon")?.toDouble() ?: pt.longitude,
                                )
                                true
                            } else {
                                selected.value = null
                                false
                            }
                        }
                    } else {
                        map.setStyle(Style.Builder().fromJson(PLACEHOLDER_STYLE))
                        map.cameraPosition = CameraPosition.Builder().target(DEFAULT_CENTRE).zoom(11.0).build()
                    }
                }
                mapView
            },
            modifier = Modifier.fillMaxSize(),
        )

        // The header is declared after the map inside the Box, so it is drawn on top of it.
        ScreenHeader("Explore", "Lovely places to walk near you.")

        // Reading the state here makes this part recompose whenever the click listener or onClose
        // changes it.
        val place = selected.value
        if (place != null) {
            // onToggle reads the currently stored flag and writes its inverse. onPlan stores the
            // place's coordinates and name as the start before navigating.
            PlaceCard(
                place = place,
                explored = appPrefs.isExplored(place.id),
                onToggle = {
                    appPrefs.setExplored(place.id, !appPrefs.isExplored(place.id))
                },
                onPlan = {
                    PlanStart.from(place.lat, place.lon, place.name)
                    onPlanLoop()
                },
                onClose = { selected.value = null },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        } else {
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This clears any start that an earlier place card left in PlanStart, then
                // navigates.
                Button(
                    onClick = {
                        PlanStart.clear()
                        onPlanLoop()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Plan a loop from here") }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                ) {
                    Text(
                        text = if (meta != null) "${meta.name} — offline. Tap a coloured pin to discover a place to walk."
                        else "No pack yet. Download a region pack to see footpaths + places to explore offline.",
                        modifier = Modifier.padding(14.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Holds no state of its own: the explored flag and all actions come from the caller.
 */
@Composable
private fun PlaceCard(
    place: SelectedPlace,
    explored: Boolean,
    onToggle: () -> Unit,
    onPlan: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.fillMaxWidth().padding(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // The weight gives this column the leftover width, which keeps the close button at
                // the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(place.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        text = place.type + if (explored) " · ✓ Explored" else "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close") }
            }
            Spacer(Modifier.height(10.dp))
            Button(onClick = onPlan, modifier = Modifier.fillMaxWidth()) { Text("Plan route loop") }
            Spacer(Modifier.height(8.dp))
            // The label follows the explored flag passed in, so it reflects the value read at the
            // last composition.
            OutlinedButton(onClick = onToggle, modifier = Modifier.fillMaxWidth()) {
                Text(if (explored) "Explored ✓ — tap to undo" else "Mark as explored")
            }
        }
    }
}
