/*
 * Renders a scrollable settings page as a column of titled cards, each built with SettingsCard
 * around its own controls. Preferences and the token store come from ServiceLocator on each
 * composition, while network and save work runs in coroutines on the composition's scope. The
 * update check and the export each drive a nullable note state that shows progress, then a result
 * or an error, under its button. A successful export hands the JSON to shareExport, which writes a
 * cache file and opens a share chooser through FileProvider.
 */
package com.draratra.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.draratra.app.BuildConfig
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.components.ScreenHeader
import com.draratra.app.util.ApiResult
import java.io.File
import kotlinx.coroutines.launch

/**
 * Settings: units, offline areas (drill-in), sign-out, a check for updates and an export of the
 * user's data (written to the cache dir as JSON and shared via the system share sheet).
 */
@Composable
fun SettingsScreen(
    onOfflineClick: () -> Unit = {},
    onSignedOut: () -> Unit,
) {
    val appPrefs = ServiceLocator.appPrefs
    val tokenStore = ServiceLocator.tokenStore
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Read during composition; both chips compare against this value to decide which one shows as
    // selected.
    val units = appPrefs.units

    // Null hides the status line; the click handler sets a progress text before the request
    // starts, and the result or error text replaces it.
    var updateNote by remember { mutableStateOf<String?>(null) }
    // Same pattern as updateNote, except a successful share sets it back to null so no text
    // remains.
    var exportNote by remember { mutableStateOf<String?>(null) }

    // The column scrolls as a whole because the cards together can be taller than the screen.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader("Settings")

        SettingsCard("Units") {
            Text(
                "Switch the whole app between miles and kilometres.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The local preference is written synchronously, then the repository save is
                // launched; leaving the screen cancels the scope and any save still running with
                // it.
                FilterChip(
                    selected = units == "imperial",
                    onClick = { appPrefs.units = "imperial"; scope.launch { ServiceLocator.preferencesRepository.setUnits("imperial") } },
                    label = { Text("Miles") },
                )
                FilterChip(
                    selected = units == "metric",
                    onClick = { appPrefs.units = "metric"; scope.launch { ServiceLocator.preferencesRepository.setUnits("metric") } },
                    label = { Text("Kilometres") },
                )
            }
        }

        SettingsCard("Offline areas") {
            Text(
                "Download the map + walking data for an area so everything works with no signal.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onOfflineClick) { Text("Manage offline areas") }
        }

        SettingsCard("Account") {
            Text(
                tokenStore.displayName ?: "Signed in",
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // logout is awaited first, so onSignedOut runs only after it returns and
                        // only if the scope has not been cancelled by then.
                        ServiceLocator.authRepository.logout()
                        onSignedOut()
                    }
                },
            ) { Text("Sign out") }
        }

        SettingsCard("App") {
            // The update check below compares against the same build number.
            Text(
                "Version ${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = {
                updateNote = "Checking…"
                scope.launch {
                    // Success reads the latest build code from the response; Error shows the
                    // repository's message text as is.
                    when (val r = ServiceLocator.appInfoRepository.version()) {
                        is ApiResult.Success -> {
                            val latest = r.data.latestVersionCode
                            // Strictly greater: with installed build 41, a latest of 42 reports an
                            // update, while 41 or 40 both report the latest version.
                            updateNote = if (latest > BuildConfig.VERSION_CODE) {
                                "An update is available (build $latest)."
                            } else {
                                "You're on the latest version."
                            }
                        }
                        is ApiResult.Error -> updateNote = r.message
                    }
                }
            }) { Text("Check for updates") }
            // Rendered only while a note is set; before the first tap nothing appears under the
            // button.
            updateNote?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }

        SettingsCard("Your data") {
            Text(
                "Your walks and photos are private to you — stored on your own server, not public, " +
                    "searchable, or shared with anyone.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = {
                exportNote = "Preparing…"
                scope.launch {
                    when (val r = ServiceLocator.appInfoRepository.exportJson()) {
                        is ApiResult.Success -> {
                            // Any exception while writing the file, building the URI or starting
                            // the chooser turns into a fixed message; a clean share clears the
                            // "Preparing…" text.
                            exportNote = runCatching { shareExport(context, r.data) }
                                .fold({ null }, { "Couldn't open the share sheet." })
                        }
                        is ApiResult.Error -> exportNote = r.message
                    }
                }
            }) { Text("Export my data") }
            // Shown only while non-null, so after a successful share the line disappears.
            exportNote?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }

        SettingsCard("About the data") {
            Text(
                "Walkability uses 2025 data from OpenStreetMap (© OpenStreetMap contributors), " +
                    "English Index of Multiple Deprivation and ONS / NOMIS population statistics. " +
                    "Flood risk from DEFRA Long Term Flood Risk; noise from DEFRA strategic noise maps.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(24.dp))
    }
}

/** Writes the export JSON to the app cache dir and opens the system share sheet. */
private fun shareExport(context: Context, json: String) {
    // mkdirs is a no-op when the folder already exists, so repeated exports reuse it.
    val dir = File(context.cacheDir, "exports").apply { mkdirs() }
    // The fixed file name means each export overwrites the previous one in the cache.
    val file = File(dir, "draratra-export.json").apply { writeText(json) }
    // The authority must match a FileProvider declared for this package with that suffix, and the
    // cache path must be covered by its paths, or getUriForFile throws and the caller shows its
    // error text.
    val uri: Uri = FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", file,
    )
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/json"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Gives whichever app the user picks temporary read access to the content URI, since the
        // file itself stays private to this app.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the context is not an Activity.
    context.startActivity(
        Intent.createChooser(send, "Export my Draratra data").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/**
 * Full-width card with 20dp side and 8dp vertical margins; the title, an 8dp gap and the caller's
 * content stack in one padded column, so several children passed in content lay out vertically.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}
