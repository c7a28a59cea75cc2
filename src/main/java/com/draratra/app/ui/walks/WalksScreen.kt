/*
 * Shows the user's logged walks, fetched once from the walks repository, with a button that hands
 * control to the caller's record callback. WalksScreen holds the fetch result in Compose state and
 * picks a loading, error, empty or list view from it. WalkRow draws each walk as a card with a
 * one-line summary. The units preference is read in WalksScreen and passed to every row.
 */
package com.draratra.app.ui.walks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draratra.app.data.remote.dto.WalkDto
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.components.EmptyState
import com.draratra.app.ui.components.ErrorState
import com.draratra.app.ui.components.LoadingState
import com.draratra.app.ui.components.ScreenHeader
import com.draratra.app.util.ApiResult
import com.draratra.app.util.Units

/** "My walks" — the user's logged walks. */
@Composable
fun WalksScreen(onRecord: () -> Unit) {
    val units = ServiceLocator.appPrefs.units
    // produceState starts at null and runs list() when the screen enters composition, so null
    // means still loading until the result replaces it.
    val walks by produceState<ApiResult<List<WalkDto>>?>(null) {
        value = ServiceLocator.walksRepository.list()
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("My walks", "Every loop you've logged.")
        OutlinedButton(onClick = onRecord,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)) { Text("Record a walk") }

        // Binding walks to r lets each branch smart-cast it to read message or data.
        when (val r = walks) {
            null -> LoadingState()
            is ApiResult.Error -> ErrorState(r.message)
            is ApiResult.Success -> if (r.data.isEmpty()) {
                EmptyState(
                    "🥾", "No walks yet",
                    "Walk a loop and it'll appear here, with its distance, climb and a badge or two.",
                )
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying rows by walk id keeps each row tied to its walk if the list changes;
                    // duplicate ids make LazyColumn throw.
                    items(r.data, key = { it.id }) { WalkRow(it, units) }
                }
            }
        }
    }
}

@Composable
private fun WalkRow(walk: WalkDto, units: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            // A null title falls back to "A walk".
            Text(walk.title ?: "A walk", style = MaterialTheme.typography.titleMedium)
            Text(
                buildString {
                    // The summary joins parts with " · ": distance, then climb, then "loop" only
                    // when isLoop is true, then the county only when it is non-null.
                    append(Units.distance(walk.distanceM, units))
                    append(" · ").append(Units.ascent(walk.ascentM, units)).append(" climb")
                    if (walk.isLoop) append(" · loop")
                    walk.county?.let { append(" · $it") }
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
