/*
 * Loads the walk list once, waits for it, then works out all-time and this-month distances and
 * hands them to ChallengeCards. ChallengeCards draws the month summary, the marathon goal and the
 * Land's End to John o'Groats journey. A failed load still shows those cards, with zero distances,
 * instead of an error. Every card goes through StatCard, and both goals draw their bars with
 * ProgressBar. A walk counts toward the month only when its startedAt text begins with the current
 * "YYYY-MM".
 */
package com.draratra.app.ui.challenges

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.draratra.app.data.remote.dto.WalkDto
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.components.LoadingState
import com.draratra.app.ui.components.ScreenHeader
import com.draratra.app.util.ApiResult
import com.draratra.app.util.Units

import java.util.Calendar

/**
 * Challenges: month distance, marathon-this-month, and the Land's End → John o'Groats journey,
 * plus a gentle entry into the badges screen. Computed client-side from the walks list.
 */
@Composable
fun ChallengesScreen(onBadges: () -> Unit = {}) {
    val units = ServiceLocator.appPrefs.units
    val exploredCount = ServiceLocator.appPrefs.exploredCount()
    // produceState starts at null and runs its block once when the screen enters composition, so
    // recomposing does not load the list again; null stands for "still loading".
    val walks by produceState<ApiResult<List<WalkDto>>?>(null) {
        value = ServiceLocator.walksRepository.list()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader("Challenges", "Your distance, and journeys to keep you going.")

        // An error shows the same cards with zero distances and zero walks, so the layout and the
        // badges entry stay visible.
        when (val result = walks) {
            null -> LoadingState()
            is ApiResult.Error -> ChallengeCards(0.0, 0.0, 0, exploredCount, units)
            is ApiResult.Success -> {
                val list = result.data
                val now = Calendar.getInstance()
                // Calendar.MONTH counts from zero, hence the +1; March 2024 gives "2024-03". The
                // date comes from the device's default time zone.
                val monthKey = "%04d-%02d".format(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1)
                val totalMetres = list.sumOf { it.distanceM }
                // take(7) compares the first seven characters of startedAt with monthKey, so
                // "2024-03-15T09:30Z" matches "2024-03". A timestamp in any other layout never
                // counts toward this month.
                val thisMonthWalks = list.filter { it.startedAt.take(7) == monthKey }
                val monthMetres = thisMonthWalks.sumOf { it.distanceM }
                ChallengeCards(totalMetres, monthMetres, thisMonthWalks.size, exploredCount, units)
            }
        }

        StatCard("Your badges") {
            Text(
                "Little rewards for walking, climbing — and exploring somewhere new.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedButton(onClick = onBadges) { Text("See your badges") }
        }
        Spacer(Modifier.height(24.dp))
    }
}

// ---------- Land's End → John o'Groats journey ----------

private data class Milestone(val name: String, val atMetres: Double)

/**
 * Milestones are given in miles and stored in metres, the unit used by every distance on this
 * screen.
 */
private fun milesToMetres(mi: Double) = mi * Units.METRES_PER_MILE

/**
 * Milestones must stay in ascending distance order with the first at zero, because the lastOrNull
 * and firstOrNull lookups in ChallengeCards depend on that order.
 */
private val LEJOG: List<Milestone> = listOf(
    Milestone("Land's End", milesToMetres(0.0)),
    Milestone("Bodmin Moor", milesToMetres(60.0)),
    Milestone("Exeter", milesToMetres(120.0)),
    Milestone("the Mendip Hills", milesToMetres(175.0)),
    Milestone("Bristol & the Severn", milesToMetres(220.0)),
    Milestone("the Cotswolds", milesToMetres(280.0)),
    Milestone("Cannock Chase", milesToMetres(350.0)),
    Milestone("the Peak District", milesToMetres(420.0)),
    Milestone("the Yorkshire Dales", milesToMetres(500.0)),
    Milestone("Hadrian's Wall", milesToMetres(580.0)),
    Milestone("the Southern Uplands", milesToMetres(660.0)),
    Milestone("Loch Lomond", milesToMetres(750.0)),
    Milestone("Glen Coe", milesToMetres(820.0)),
    Milestone("John o'Groats", milesToMetres(874.0)),
)
/**
 * The last milestone marks the end of the journey, so the total is 874 miles in metres.
 */
private val LEJOG_TOTAL = LEJOG.last().atMetres
/**
 * Marathon length in metres; both the goal text and the progress fraction use it.
 */
private const val MARATHON_M = 42195.0

@Composable
private fun ChallengeCards(
    totalMetres: Double,
    monthMetres: Double,
    walksThisMonth: Int,
    exploredCount: Int,
    units: String,
) {
    StatCard("This month") {
        // Leads with the month's distance, then "X walks this month · N places explored".
        Text(
            Units.distance(monthMetres, units),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            buildString {
                // Plural form follows the count: 1 gives "1 walk this month", and 0 gives "0 walks
                // this month".
                append(walksThisMonth).append(if (walksThisMonth == 1) " walk" else " walks").append(" this month")
                // The explored part is left off entirely when no places have been explored.
                if (exploredCount > 0) {
                    append(" · ").append(exploredCount).append(if (exploredCount == 1) " place" else " places").append(" explored")
                }
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // This fraction can go above 1. ProgressBar clamps it for drawing, but the text below uses the
    // raw value: 50 km gives about 1.18, so the bar is full and the "Done" message shows.
    val marathonFrac = (monthMetres / MARATHON_M).toFloat()
    StatCard("Walk a marathon this month") {
        ProgressBar(marathonFrac)
        Spacer(Modifier.height(8.dp))
        Text(
            if (marathonFrac >= 1f) {
                "✓ Done! ${Units.distance(monthMetres, units)} — that's a marathon and more."
            } else {
                "${Units.distance(monthMetres, units)} of ${Units.distance(MARATHON_M, units)}"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    val totalFrac = (totalMetres / LEJOG_TOTAL).toFloat()
    // last is the furthest milestone already reached, here falls back to the start, and next is
    // the first one still ahead. At 130 miles, last is Exeter (120) and next is the Mendip Hills
    // (175), leaving 45 miles to go. next becomes null once the total reaches 874 miles.
    val last = LEJOG.lastOrNull { totalMetres >= it.atMetres }
    val here = last ?: LEJOG.first()
    val next = LEJOG.firstOrNull { totalMetres < it.atMetres }
    StatCard("Land's End → John o'Groats") {
        Text(
            "Every walk you log carries you up the length of Britain.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        ProgressBar(totalFrac)
        Spacer(Modifier.height(8.dp))
        Text(
            "${Units.distance(totalMetres, units)} of ${Units.distance(LEJOG_TOTAL, units)}",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(4.dp))
        // Once next is null the journey is complete, so the finish message replaces the next-stop
        // line.
        Text(
            if (next != null) {
                "You're past ${here.name}. Next stop ${next.name} — " +
                    "${Units.distance(next.atMetres - totalMetres, units)} to go."
            } else {
                "🎉 You've walked the whole length of Britain!"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun ProgressBar(fraction: Float) {
    // Clamping keeps the fill inside the track whatever fraction comes in, including zero or more
    // than one.
    val f = fraction.coerceIn(0f, 1f)
    Box(
        Modifier
            .fillMaxWidth()
            .height(12.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        // fillMaxWidth(f) makes the filled bar that share of the track's width; at 0 it has no
        // width and only the track shows.
        Box(
            Modifier
                .fillMaxWidth(f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(6.dp))
                .background(MaterialTheme.colorScheme.primary),
        )
    }
}

/**
 * Gives every card the same outer padding, surface colour, title and 10 dp gap, then places the
 * caller's content in a padded column below the title.
 */
@Composable
private fun StatCard(title: String, content: @Composable () -> Unit) {
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
}
