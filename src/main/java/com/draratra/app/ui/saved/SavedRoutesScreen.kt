/*
 * Loads the user's saved routes once when the screen enters composition, then shows a loading,
 * error, empty or list view based on the result. SavedRoutesScreen keeps the result in produced
 * state, where null means the request has not finished yet. It passes each route, along with the
 * unit setting, to SavedRouteRow, which formats distance and ascent through Units.
 */
package com.draratra.app.ui.saved

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draratra.app.data.remote.dto.SavedRouteDto
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.components.EmptyState
import com.draratra.app.ui.components.ErrorState
import com.draratra.app.ui.components.LoadingState
import com.draratra.app.ui.components.ScreenHeader
import com.draratra.app.util.ApiResult
import com.draratra.app.util.Units

@Composable
fun SavedRoutesScreen() {
    // Read here and passed down as a plain String, so every row formats with the same unit
    // setting.
    val units = ServiceLocator.appPrefs.units
    // With no keys, the producer runs once per entry into composition, so recomposition does not
    // refetch, and leaving the screen cancels an unfinished request.
    val state by produceState<ApiResult<List<SavedRouteDto>>?>(initialValue = null) {
        value = ServiceLocator.savedRoutesRepository.list()
    }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Saved routes", "Loops you've bookmarked to do.")
        when (val r = state) {
            null -> LoadingState()
            is ApiResult.Error -> ErrorState(r.message)
            is ApiResult.Success -> {
                // A successful but empty list gets its own prompt rather than an empty LazyColumn.
                if (r.data.isEmpty()) {
                    EmptyState(
                        "📍", "Nothing saved yet",
                        "When you find a loop you like, save it here to walk another day."
                    )
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Keying rows by id keeps their identity stable when the list changes, so
                        // ids must be unique because LazyColumn rejects duplicate keys.
                        items(r.data, key = { it.id }) { route ->
                            SavedRouteRow(route, units)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SavedRouteRow(route: SavedRouteDto, units: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(route.name, style = MaterialTheme.typography.titleMedium)
            // Distance and ascent use the same unit setting and are joined by a middle dot, with
            // "climb" after the ascent.
            Text(
                "${Units.distance(route.distanceM, units)} · ${Units.ascent(route.ascentM, units)} climb",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
