/*
 * Shows today's or yesterday's sports results as rows of match cards grouped by competition, with
 * a channel-choice dialog and a standings screen layered over them. Two effects run independently.
 * One loads the results document and restarts whenever history changes. The other loads the
 * account's channel index once, on IO, and publishes it into state holders that the resolver,
 * replay launcher and indicative lookup read at call time. Each index load clears the name-keyed
 * caches and bumps channelEpoch, which every section's item helper receives.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Les résultats sportifs : les scores du jour ([SportsResultsServerStore], document « live ») ou
 * les résultats d'hier ([SportsResultsHistoryStore]), par compétition, en cartes de match
 * ([SportsResultsMatchItem]). La chaîne d'un match est cherchée dans l'index des chaînes du compte
 * ([ChannelIndexLoader], [MatchChannelResolver]) ; un match terminé dont la chaîne garde le
 * rattrapage se revoit ([SportsReplayLauncher] puis [PlayerReplayController.playSportsMatch]) ; OK
 * sur une carte ouvre le classement de la compétition s'il couvre le match ([StandingsMatchClick]). Un
 * match annoncé sur une chaîne indicative que portent des chaînes du compte ([IndicativeChoiceLookup])
 * demande laquelle regarder, ou son replay quand il est terminé ([SportsResultsIndicativeDialog]).
 */
@Composable
internal fun SportsResultsPane(state: AppRootRenderLayerHostState, playerReplay: PlayerReplayController?, history: Boolean) {
    val context = state.context
    // Keyed on history, so switching between today and yesterday resets to loading with an empty
    // header and no sections instead of showing the previous document.
    var loading by remember(history) { mutableStateOf(true) }
    var header by remember(history) { mutableStateOf("") }
    var sections by remember(history) { mutableStateOf<List<SportsResultsSection>?>(null) }
    // The caches and holders from here on are not keyed on history, so they survive a toggle.
    val standingsOpen = remember { mutableStateOf<SportsResultsStandingsTable?>(null) }
    // This map starts empty and feeds the resolver and the indicative lookup. Its nullable twin
    // below stays null until the load finishes and feeds the replay launcher.
    val channelIndex = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val channelIndexOrNull = remember { mutableStateOf<Map<String, Int>?>(null) }
    // It stays null until loaded, so replayAvailableFor's `== true` test offers no replay before
    // the index arrives.
    val catchupIndex = remember { mutableStateOf<Map<Int, Int>?>(null) }
    var icons by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // The value is -1 until the first index load; each load adds one.
    var channelEpoch by remember { mutableStateOf(-1) }
    // Values are nullable, so a name that resolved to no channel can be remembered as well as a
    // hit.
    val resolveCache = remember { HashMap<String, Int?>() }
    // A non-null copy of the catchup index for the indicative lookup, starting empty.
    val catchupIndexMap = remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
    val indicativeCache = remember { HashMap<String, List<SportsResultsChannelChoice>>() }
    // Remembered once. It holds the state objects rather than their values, so it sees each later
    // index load.
    val indicativeChoices = remember { IndicativeChoiceLookup(indicativeCache, channelIndex, catchupIndexMap) }
    val indicativeOpen = remember { mutableStateOf<Pair<SportsResultsMatch, List<SportsResultsChannelChoice>>?>(null) }
    val openIndicative = remember { IndicativeOpenSetter(indicativeOpen) }
    LaunchedEffect(history) {
        loading = true
        if (history) {
            // A history snapshot whose daysWithDocument is zero gives null sections, which shows
            // "Résultats indisponibles." rather than "Aucun match.".
            val snapshot = SportsResultsHistoryStore.load(context, 1, true)
            header = snapshot.dateLabel
            sections = snapshot.sections.takeIf { snapshot.daysWithDocument > 0 }
        } else {
            // A null feed leaves the header empty and sections null. Blank labels are dropped
            // before joining, so a feed with only a date label shows no " · " separator.
            val feed = SportsResultsServerStore.load(context, false)
            header = feed?.let { listOf(it.dateLabel, it.updatedLabel).filter(String::isNotBlank).joinToString(" · ") }.orEmpty()
            sections = feed?.sections
        }
        loading = false
    }
    // Keyed on Unit, so it runs once while the pane stays in composition. The loader is invoked on
    // IO with that coroutine scope as its argument.
    LaunchedEffect(Unit) {
        val base = state.baseState
        val entry = withContext(Dispatchers.IO) {
            ChannelIndexLoader(base.prefs, base.activeUserProfileIdState.value, base.activePlaylistIdState.value, state.catalogDao)(this)
        }
        // The caches are cleared before the new index is published, so no answer computed against
        // the old index survives.
        resolveCache.clear()
        indicativeCache.clear()
        catchupIndexMap.value = entry.catchup
        channelIndex.value = entry.index
        channelIndexOrNull.value = entry.index
        catchupIndex.value = entry.catchup
        icons = entry.icons
        // The epoch is bumped last, after every holder carries the new index.
        channelEpoch += 1
    }
    // The dialog is composed before the standings early return, so it still shows while a table is
    // open.
    indicativeOpen.value?.let { (match, choices) ->
        SportsResultsIndicativeDialog(state, playerReplay, match, choices) { indicativeOpen.value = null }
    }
    standingsOpen.value?.let { table ->
        SportsResultsStandingsPane(table) { standingsOpen.value = null }
        // Returning here skips the rest of the pane, including the remember calls below, for as
        // long as a table is open.
        return
    }
    val resolver = remember { MatchChannelResolver(resolveCache, channelIndex) }
    // Keyed on playerReplay. The replay lambda uses a safe call, so a null controller makes replay
    // do nothing.
    val replayLauncher = remember(playerReplay) {
        SportsReplayLauncher(
            state.scope, state.catalogActions::streamEntityToXtream,
            { stream, program, match, family -> playerReplay?.playSportsMatch(stream, program, match, family) },
            state.catalogDao, channelIndexOrNull, catchupIndex,
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (header.isNotBlank()) Text(header, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
        // Loading wins over both messages. Null sections and an empty list get different texts.
        when {
            loading -> Text("Chargement…", color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
            sections == null -> Text("Résultats indisponibles.", color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
            sections.orEmpty().isEmpty() -> Text("Aucun match.", color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
        }
        // The list is always composed, with no items when sections are null.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each section gets its own item helper. A replay is offered only when the match has a
            // start time and the resolved stream is in the catchup index. Reminders, watch and
            // navigate-up do nothing here. The indicative button, labelled with the match's
            // indicative channel name, appears only when the lookup finds account channels, and
            // clicking it runs the lookup again to fill the dialog.
            items(sections.orEmpty(), key = { it.id }) { section ->
                val matchItem = SportsResultsMatchItem(
                    items = section.matches,
                    channelEpoch = channelEpoch,
                    resolveChannelStreamId = resolver,
                    channelIconFor = { icons[it] },
                    replayAvailableFor = { match, streamId -> match.startMs != null && catchupIndex.value?.containsKey(streamId) == true },
                    reminderStateFor = { _, _ -> null },
                    section = section,
                    onNavigateUp = {},
                    firstCardFocusRequester = null,
                    onOpenStandings = if (section.competitionSlug.isNotEmpty()) StandingsMatchClick(state.scope, context, section, standingsOpen) else null,
                    onPlayResume = { match ->
                        state.launchPlayback(
                            "sports_results_video",
                            PlayingItem(title = match.title.ifBlank { sportsResultsScoreLine(match) }, url = match.videoUrl, posterUrl = match.imageUrl.ifBlank { null }),
                            skipDoubleConnectionCheck = true
                        )
                    },
                    indicativeChoicesFor = { match -> if (indicativeChoices(match).isEmpty()) emptyList() else listOf(match.indicativeChannel) },
                    onOpenIndicative = { match, _ -> openIndicative(match, indicativeChoices(match)) },
                    onWatch = {},
                    onReplay = replayLauncher,
                    onToggleReminder = { _, _ -> },
                )
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // For example, an extraCount of 3 appends "  (+3)" after the competition name.
                    val more = if (section.extraCount > 0) "  (+${section.extraCount})" else ""
                    Text("${section.sportName} · ${section.competition}$more", color = Color.White, fontSize = 17.sp)
                    // The helper is called with the row's item scope and the match index.
                    LazyRow { items(section.matches.size) { index -> matchItem(this, index) } }
                }
            }
        }
    }
}

/**
 * Le choix de chaîne d'un match : « Replay du match » (terminé, une chaîne garde le rattrapage) puis
 * chaque chaîne ([IndicativeItemContent]) ; OK la regarde ([watchIndicativeAction]) ou rejoue le match
 * ([replayIndicativeAction]).
 */
@Composable
private fun SportsResultsIndicativeDialog(
    state: AppRootRenderLayerHostState,
    playerReplay: PlayerReplayController?,
    match: SportsResultsMatch,
    choices: List<SportsResultsChannelChoice>,
    onClose: () -> Unit,
) {
    val firstFocus = remember { FocusRequester() }
    // This is the first choice in list order that keeps catchup, and it is the channel a replay is
    // taken from.
    val primary = choices.firstOrNull { it.hasCatchup }
    val startMs = match.startMs
    // A replay is offered only for a finished match with a known start time and at least one
    // catchup channel.
    val replayOffered = match.status == SportsResultsStatus.FINISHED && primary != null && startMs != null
    // The dialog closes first. The watch action runs on the host scope, so it outlives the dialog.
    val onWatch: (SportsResultsChannelChoice) -> Unit = { choice ->
        onClose()
        state.scope.launch {
            watchIndicativeAction({ state.playLiveFromList(it, "sports_results") }, state.catalogActions::streamEntityToXtream, state.catalogDao, choice.streamId)
        }
    }
    // Remembered per choices and replayOffered. A new dialog for another match with other choices
    // builds fresh content.
    val content = remember(choices, replayOffered) { IndicativeItemContent(choices, replayOffered, firstFocus, onWatch) }
    // Focus is requested again whenever the dialog's match changes.
    LaunchedEffect(match) { requestFranceFhdFirstFocus(firstFocus) }
    NetflixDialog(title = sportsResultsScoreLine(match), onDismiss = onClose) {
        LazyColumn(modifier = Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The checks are repeated so primary and startMs are smart-cast to non-null inside the
            // item.
            if (replayOffered && primary != null && startMs != null) item {
                SportsResultsIndicativeDialogReplayItem(firstFocus) {
                    onClose()
                    state.scope.launch {
                        // The replay gets the match start, the primary channel and all choices,
                        // the last as the family to search.
                        replayIndicativeAction(
                            state.catalogActions::streamEntityToXtream,
                            { stream, program, m, family -> playerReplay?.playSportsMatch(stream, program, m, family) },
                            startMs, match, state.catalogDao, primary, choices,
                        )
                    }
                }
            }
            // Rows are keyed by each choice's stream id, so each channel keeps a stable identity.
            items(
                choices.size,
                key = IndicativeItemKey({ _, choice -> (choice as SportsResultsChannelChoice).streamId }, choices),
                contentType = IndicativeItemContentType(choices),
            ) { index -> with(content) { invoke(index) } }
        }
    }
}

/** Le classement d'une compétition ([StandingsRowItem]) ; « Retour » revient aux résultats. */
@Composable
private fun SportsResultsStandingsPane(table: SportsResultsStandingsTable, onClose: () -> Unit) {
    // Remembered per table, with no focus requester for any row.
    val rowItem = remember(table) { StandingsRowItem(table.rows, null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SettingsPremiumPillButton(label = "Retour", onClick = onClose)
            Text("Classement · ${table.competitionLabel}", color = Color.White, fontSize = 18.sp)
        }
        if (table.updatedLabel.isNotBlank()) Text(table.updatedLabel, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
        // The header uses the same 12dp padding and spacing, 260dp name column and 36dp value
        // columns as SportsResultsStandingsRowLine, so the labels sit over their values.
        Row(modifier = Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Équipe", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, modifier = Modifier.width(260.dp))
            listOf("Pts", "J", "G", "N", "P").forEach { Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, modifier = Modifier.width(36.dp)) }
        }
        LazyColumn { items(table.rows.size) { index -> rowItem(this, index) } }
    }
}
