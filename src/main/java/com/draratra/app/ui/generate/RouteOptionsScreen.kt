/*
 * Shows the candidate loops from RouteHolder, all drawn on one map and listed as tappable cards,
 * with a footer saying where the routes came from. A route's list index is its identity. It picks
 * the colour for both the map line and the card dot, labels the card as Loop i+1 and is passed to
 * onViewRoute. Distances and climbs use the units read from app preferences.
 */
package com.draratra.app.ui.generate

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.draratra.app.R
import com.draratra.app.data.repository.RouteHolder
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.components.EmptyState
import com.draratra.app.ui.components.ScreenHeader
import com.draratra.app.ui.map.RouteLine
import com.draratra.app.ui.map.RouteMapView
import com.draratra.app.util.Units

/** One colour per candidate loop, on the map and beside its card. */
val OPTION_COLORS = listOf(Color(0xFF2E6B3A), Color(0xFFC06B2E), Color(0xFF3E78A8), Color(0xFF8E4FA0), Color(0xFFB8962E))

/** The generated candidates drawn together; tapping one opens its detail. */
@Composable
fun RouteOptionsScreen(onViewRoute: (Int) -> Unit, onBack: () -> Unit) {
    // Reading units in composition goes through AppPrefs' change counter, so switching units
    // recomposes these figures.
    val units = ServiceLocator.appPrefs.units
    val routes = RouteHolder.routes
    // Colours wrap with the modulo: with five colours, index 5 (the sixth loop) reuses the first
    // and index 6 the second.
    val colorOf = { i: Int -> OPTION_COLORS[i % OPTION_COLORS.size] }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader("Your loops", "Pick the one that looks good.", onBack)
        // An empty list shows a placeholder and returns from the Column early, so neither the map
        // nor the footer is drawn.
        if (routes.isEmpty()) {
            EmptyState("🧭", "No loops yet", "Head back and try another length.")
            return@Column
        }
        // toArgb turns each Compose colour into the packed int that a RouteLine carries.
        RouteMapView(
            routes = routes.mapIndexed { i, r -> RouteLine(r.geometry, colorOf(i).toArgb()) },
            modifier = Modifier.fillMaxWidth().height(300.dp),
        )
        routes.forEachIndexed { i, route ->
            Card(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp).clickable { onViewRoute(i) }) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(14.dp).background(colorOf(i), CircleShape))
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // The label is one-based while onViewRoute still gets the zero-based
                        // index, so Loop 1 opens index 0.
                        Text("Loop ${i + 1}", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "${Units.distance(route.distanceM, units)} · ${Units.ascent(route.ascentM, units)} climb",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
        // A provenance text in RouteHolder, when set, replaces the bundled note from resources.
        Text(
            RouteHolder.provenance ?: stringResource(R.string.provenance_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(20.dp),
        )
    }
}
