/*
 * Renders a scrolling badges screen that combines locally counted explorer tiers with walking
 * badges loaded from the badges repository. BadgesScreen reads the explored-place count from app
 * prefs and starts two independent produceState loads: the full badge catalogue and the user's
 * earned list. It reduces the earned list to a set of keys. Explorer tiles are worked out from
 * fixed thresholds, while walking tiles wait for the catalogue result. BadgeTile draws both kinds
 * and dims and recolours any badge not yet earned.
 */
package com.draratra.app.ui.badges

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draratra.app.data.remote.dto.BadgeDto
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.components.LoadingState
import com.draratra.app.ui.components.ScreenHeader
import com.draratra.app.util.ApiResult

/**
 * Tiers are listed by rising threshold. A tier counts as earned once the explored count reaches
 * its threshold, so a count of 7 earns the first two tiers.
 */
private val EXPLORE_TIERS = listOf(
    ExploreTier("First footsteps", "🧭", 1, "Explore your first place."),
    ExploreTier("Wayfarer", "🌿", 5, "Explore 5 different places."),
    ExploreTier("Pathfinder", "🗺️", 10, "Explore 10 different places."),
    ExploreTier("Trailblazer", "🌟", 25, "Explore 25 different places."),
)

/**
 * Picks an icon from the first matching substring test, so order matters. "first_loop" is checked
 * before the general "loop" test, and a key containing both "rain" and "loop" gets the rain icon.
 * Keys that match nothing fall back to the medal.
 */
private fun emojiFor(key: String): String = when {
    key.startsWith("first_loop") -> "🌟"
    key.contains("rain") -> "🌧️"
    key.contains("dawn") -> "🌅"
    key.contains("ten_mile") -> "🏅"
    key.contains("climb") || key.contains("ascent") -> "⛰️"
    key.contains("loop") -> "🔁"
    key.contains("distance") -> "👣"
    key.contains("count") -> "🗺️"
    else -> "🏅"
}

@Composable
fun BadgesScreen(onBack: () -> Unit = {}) {
    // Read directly during composition rather than loaded through produceState like the two badge
    // lists.
    val exploredCount = ServiceLocator.appPrefs.exploredCount()
    // Each produceState starts at null, which the walking section treats as loading. It then holds
    // the repository result once the call inside the block returns.
    val all by produceState<ApiResult<List<BadgeDto>>?>(null) { value = ServiceLocator.badgesRepository.all() }
    val mine by produceState<ApiResult<List<BadgeDto>>?>(null) { value = ServiceLocator.badgesRepository.mine() }
    // Any result other than success, including still loading or an error, leaves the set empty, so
    // every walking badge shows as unearned.
    val earnedKeys = when (val m = mine) {
        is ApiResult.Success -> m.data.map { it.key }.toSet()
        else -> emptySet()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader("Badges", "Little rewards for getting out and trying somewhere new.", onBack)

        SectionTitle("Explorer")
        // With exploredCount 7 this gives 2, which feeds the summary line below.
        val earnedExplorer = EXPLORE_TIERS.count { exploredCount >= it.threshold }
        EXPLORE_TIERS.forEach { t ->
            val got = exploredCount >= t.threshold
            // Unearned tiers show progress such as "7 of 10 places". Earned tiers pass null, so no
            // progress line is drawn.
            BadgeTile(t.emoji, t.name, t.desc, got,
                progress = if (got) null else "$exploredCount of ${t.threshold} places")
        }

        SectionTitle("Walking badges")
        // Only the catalogue result chooses the branch. The earned list only decides which tiles
        // are marked as earned.
        when (val a = all) {
            null -> LoadingState()
            is ApiResult.Error -> Text(
                "Sign in and log a walk to start earning these.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            is ApiResult.Success -> {
                // For example, 6 catalogue badges plus 4 tiers gives a total of 10. The earned
                // figure uses the size of the earned key set, so a key absent from the catalogue
                // still counts toward it.
                val total = a.data.size + EXPLORE_TIERS.size
                SummaryLine(earnedKeys.size + earnedExplorer, total)
                a.data.forEach { b -> BadgeTile(emojiFor(b.key), b.name, b.description, earnedKeys.contains(b.key)) }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable private fun SummaryLine(earned: Int, total: Int) {
    Text("$earned of $total earned", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
}

@Composable private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 4.dp))
}

@Composable private fun BadgeTile(emoji: String, name: String, desc: String, earned: Boolean, progress: String? = null) {
    // Unearned badges draw their emoji, name and description at half opacity. The check mark
    // appears only when earned and is never dimmed.
    val tint = if (earned) 1f else 0.5f
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 5.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (earned) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(emoji, fontSize = 26.sp, modifier = Modifier.alpha(tint))
            Spacer(Modifier.width(14.dp))
            // Weight 1 gives the text column all the width left after the emoji and spacer.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.alpha(tint))
                    if (earned) {
                        Spacer(Modifier.width(6.dp))
                        Text("✓", color = MaterialTheme.colorScheme.primary)
                    }
                }
                Text(desc, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.alpha(tint))
                if (progress != null) {
                    Text(progress, style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}
