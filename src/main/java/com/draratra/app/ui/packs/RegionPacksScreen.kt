/*
 * Lists the region packs fetched once from the repository as cards and lets the user download,
 * repair or pick one as the active offline pack. RegionPacksScreen holds all screen state: the
 * single in-flight download id with its shared progress label and percent, the last error and the
 * pack it belongs to, and a refresh counter. The download helper feeds PackManager progress
 * callbacks into that state. After install it checks the store, saves the pack as active in prefs
 * and bumps refresh so each row re-reads its installed flags. RegionPackRow holds no state and
 * draws whatever flags it is given.
 */
package com.draratra.app.ui.packs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draratra.app.data.pack.PackManager
import com.draratra.app.data.remote.dto.RegionPackDto
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.components.EmptyState
import com.draratra.app.ui.components.ErrorState
import com.draratra.app.ui.components.LoadingState
import com.draratra.app.ui.components.ScreenHeader
import com.draratra.app.util.ApiResult
import com.draratra.app.util.Units

import kotlinx.coroutines.launch

/** Browse and download per-region offline packs. */
@Composable
fun RegionPacksScreen(onBack: () -> Unit = {}) {
    val prefs = ServiceLocator.appPrefs
    val store = ServiceLocator.packStore
    val scope = rememberCoroutineScope()

    // Read from prefs once, when the screen enters composition; later writes go through both this
    // variable and prefs together.
    var activePackId by remember { mutableStateOf(prefs.activeRegionPackId) }
    var refresh by remember { mutableIntStateOf(0) }          // bumped to re-check installed state
    var downloadingId by remember { mutableStateOf<String?>(null) }
    var progressLabel by remember { mutableStateOf("") }
    var progressPct by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set when a download starts, so a failure message appears only under the pack that was
    // downloading.
    var errorId by remember { mutableStateOf<String?>(null) }      // the pack that error belongs to

    // With no keys the list is fetched once per entry into composition; the null initial value is
    // what the when below renders as loading.
    val state by produceState<ApiResult<List<RegionPackDto>>?>(null) {
        value = ServiceLocator.regionPacksRepository.list()
    }

    fun download(dto: RegionPackDto) {
        // The progress state is shared, so one download runs at a time.
        if (downloadingId != null) return
        // Starting any download wipes the previous error, even one shown under a different pack.
        error = null
        errorId = dto.id
        downloadingId = dto.id
        progressLabel = "Starting…"
        progressPct = 0
        scope.launch {
            // The statements after this call run once it returns, so they see the final installed
            // state.
            ServiceLocator.packManager.install(dto) { p ->
                when (p) {
                    is PackManager.Progress.Downloading -> {
                        progressLabel = "Downloading ${p.label}"
                        // Multiplying before dividing keeps integer precision: 5,000,000 of
                        // 20,000,000 bytes gives 500,000,000 / 20,000,000 = 25. A total of zero or
                        // less shows 0 instead of dividing by zero.
                        progressPct = if (p.total > 0) ((p.bytes * 100) / p.total).toInt() else 0
                    }
                    is PackManager.Progress.Done -> {}
                    is PackManager.Progress.Failed -> error = p.message
                }
            }
            // Clearing this first switches the row out of its progress view and lets any stored
            // error appear, since errors show only while nothing is downloading.
            downloadingId = null
            // Success is judged from the store rather than the Done callback. A pack whose map
            // landed is made active at once, and refresh is bumped so the rows re-check disk.
            if (store.isMapInstalled(dto.id)) {
                prefs.activeRegionPackId = dto.id
                activePackId = dto.id
                refresh++
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(
            "Offline areas",
            "Download the area near you so walks work with no signal.",
            onBack = onBack,
        )
        when (val res = state) {
            null -> LoadingState()
            is ApiResult.Error -> ErrorState(res.message)
            is ApiResult.Success -> {
                if (res.data.isEmpty()) {
                    EmptyState("🗺️", "No packs yet", "Region packs will show here once they're published.")
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keying by id keeps each row's remembered install flags attached to its
                        // pack.
                        items(res.data, key = { it.id }) { pack ->
                            // Re-derived on refresh (key on `refresh`).
                            val installed = remember(refresh) { store.isMapInstalled(pack.id) }
                            // True for packs that are not installed, so broken can only be true
                            // when the map exists but the places data does not.
                            val complete = remember(refresh) { !installed || store.places(pack.id).exists() }
                            RegionPackRow(
                                pack = pack,
                                installed = installed,
                                broken = installed && !complete,
                                active = activePackId == pack.id,
                                downloading = downloadingId == pack.id,
                                progressLabel = progressLabel,
                                progressPct = progressPct,
                                error = if (downloadingId == null && errorId == pack.id) error else null,
                                onDownload = { download(pack) },
                                onUse = {
                                    prefs.activeRegionPackId = pack.id
                                    activePackId = pack.id
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one pack card from flags alone; all actions go back through the two callbacks.
 */
@Composable
private fun RegionPackRow(
    pack: RegionPackDto,
    installed: Boolean,
    broken: Boolean,
    active: Boolean,
    downloading: Boolean,
    progressLabel: String,
    progressPct: Int,
    error: String?,
    onDownload: () -> Unit,
    onUse: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(pack.name, style = MaterialTheme.typography.titleMedium)
            Text(
                "v${pack.version} · ${Units.bytes(pack.sizeBytes)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            pack.attribution?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
            }

            when {
                downloading -> {
                    Spacer(Modifier.height(12.dp))
                    // For example, label "Downloading tiles" at 25 reads "Downloading tiles… 25%".
                    Text("$progressLabel… $progressPct%", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(4.dp))
                    // Scales 0–100 to the indicator's 0.0–1.0 range, so 25 becomes 0.25.
                    LinearProgressIndicator(progress = { progressPct / 100f }, modifier = Modifier.fillMaxWidth())
                }
                else -> {
                    // Only reached when not downloading, so an error never shows alongside the
                    // progress bar.
                    error?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                        // Order matters: broken implies installed, so it must be tested first, and
                        // installed-and-active must come before plain installed.
                        when {
                            // Map installed but places data missing — download again.
                            broken -> Button(onClick = onDownload) { Text("Fix install") }
                            // Tapping does nothing; the button only marks the pack already in use.
                            installed && active -> FilledTonalButton(onClick = {}) { Text("✓ In use") }
                            installed -> Button(onClick = onUse) { Text("Use") }
                            else -> Button(onClick = onDownload) { Text("Download") }
                        }
                    }
                }
            }
        }
    }
}
