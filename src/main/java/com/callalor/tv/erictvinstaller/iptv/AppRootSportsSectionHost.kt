/*
 * Shows one day's sports broadcasts from TvSportsFrSnapshotStore, or the day's scores and
 * yesterday's results through SportsResultsPane. A change in day offset or in the direct-only
 * toggle restarts a LaunchedEffect, which reloads the snapshot and flips the loading flag around
 * the load. The results state takes over the area below the pills when set. Otherwise the loaded
 * day feeds a message and a lazy list of rows, each built from one broadcast.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Offsets are relative to today, from yesterday (-1) to the day after tomorrow (2). The order of
 * the pairs is the order of the pills.
 */
private val SPORTS_DAY_LABELS = listOf(-1 to "Hier", 0 to "Aujourd'hui", 1 to "Demain", 2 to "Après-demain")

/**
 * Section « Résultats sportifs » : le sport du jour choisi (hier à après-demain) tel que le flux
 * sportif le donne ([TvSportsFrSnapshotStore]) — heure, titre, chaîne et sport de chaque
 * retransmission —, ou seulement ses directs ; ou les scores du jour et les résultats d'hier
 * ([SportsResultsPane]).
 */
@Composable
internal fun AppRootSportsSectionHost(state: AppRootRenderLayerHostState, playerReplay: PlayerReplayController? = null) {
    var dayOffset by remember { mutableStateOf(0) }
    // null: the broadcasts of the day; false: the day's scores; true: yesterday's results.
    var results by remember { mutableStateOf<Boolean?>(null) }
    var directOnly by remember { mutableStateOf(false) }
    // Starts true, so the first frame shows the loading text before the first snapshot arrives.
    var loading by remember { mutableStateOf(true) }
    var day by remember { mutableStateOf<TvSportsFrSnapshotStore.SportDaySnapshot?>(null) }
    // A new key cancels the running load and starts another. The direct-only toggle switches the
    // source to loadDirectDay.
    LaunchedEffect(dayOffset, directOnly) {
        loading = true
        day = if (directOnly) TvSportsFrSnapshotStore.loadDirectDay(state.context, dayOffset)
        else TvSportsFrSnapshotStore.loadDay(state.context, dayOffset)
        loading = false
    }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(sectionTitle(Section.SPORTS_RESULTS), color = Color.White, fontSize = 24.sp)
        SettingsPremiumPillWrap {
            SPORTS_DAY_LABELS.forEach { (offset, label) ->
                SettingsPremiumPillButton(label = label, onClick = { dayOffset = offset }, dimmed = offset != dayOffset)
            }
            SettingsPremiumPillButton(label = "En direct", onClick = { directOnly = !directOnly }, dimmed = !directOnly)
            // Clicking again returns to the broadcasts. From yesterday's results (true) a click
            // switches straight to the scores (false).
            SettingsPremiumPillButton(label = "Scores du jour", onClick = { results = if (results == false) null else false }, dimmed = results != false)
            SettingsPremiumPillButton(label = "Résultats d'hier", onClick = { results = if (results == true) null else true }, dimmed = results != true)
        }
        // The pane gets true for yesterday's results and false for today's scores. return@Column
        // skips the broadcast list, while the day effect above keeps running.
        results?.let { history ->
            SportsResultsPane(state, playerReplay, history)
            return@Column
        }
        val broadcasts = day?.broadcasts.orEmpty()
        // Only the first matching case shows a message. While loading, day still holds the
        // previous snapshot, so its rows stay listed until the new one replaces them.
        when {
            loading -> Text("Chargement…", color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
            day == null -> Text("Programme sportif indisponible.", color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
            broadcasts.isEmpty() -> Text("Aucune retransmission ce jour-là.", color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(broadcasts) { b -> SportBroadcastRow(b) }
        }
    }
}

@Composable
private fun SportBroadcastRow(b: TvSportsFrSnapshotStore.SportBroadcast) {
    // startMinutes is treated as minutes since midnight, for example 1290 gives 21 and 30, shown
    // as "21:30". Any value outside 0..1439 shows "--:--".
    val clock = if (b.startMinutes in 0..1439) "%02d:%02d".format(b.startMinutes / 60, b.startMinutes % 60) else "--:--"
    // A blank channel or sport is dropped, so the detail line may hold one part, both joined by "
    // · ", or nothing.
    val detail = listOf(b.channelName, b.sportLabel).filter { it.isNotBlank() }.joinToString(" · ")
    AppRootSportsRow("$clock  ${b.title}" + if (b.live) "  (direct)" else "", detail)
}

@Composable
private fun AppRootSportsRow(title: String, detail: String) {
    Column {
        // Drawn as a pill with an empty click so each row can take focus like the buttons above.
        // The detail line is shown only when it is not blank.
        SettingsPremiumPillButton(label = title, onClick = {})
        if (detail.isNotBlank()) Text(detail, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp))
    }
}
