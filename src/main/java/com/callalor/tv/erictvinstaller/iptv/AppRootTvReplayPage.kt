/*
 * Shows the catch-up page of one live channel: its catch-up days, the programmes of the chosen
 * day, and on the left optional pickers for the account's live groups and for channels with
 * catch-up. The loaded day groups, loading flag, error and progress come from the playback state.
 * The page's own selection and focus live in remembered local states that are handed to helper
 * objects (key interceptor, group, channel, day and programme items), which move the focus between
 * panes and set the indexes. An effect picks the newest day once loading ends, or opens the
 * channel picker when there is nothing to show. A pending scroll index then scrolls the programme
 * list and focuses the chosen card, while programme artwork is resolved one programme at a time
 * into a cache keyed by playback key.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Page replay d'une chaîne de la section TV ([AppRootReplayActions.openTvReplayPage], replay du guide) :
 * les jours rattrapables de la chaîne, les programmes du jour choisi (OK en lit un depuis son début
 * par le replay du lecteur), et à gauche les sélecteurs de chaînes à replay et de groupes.
 * Retour depuis les jours ferme la page.
 */
@Composable
internal fun AppRootTvReplayPage(state: AppRootRenderLayerHostState, channel: XtreamStream, playerReplay: PlayerReplayController?) {
    val playback = state.playbackDetailsState.playbackState
    val catalog = state.catalogUiState
    val prefs = state.baseState.prefs
    val dayGroups = playback.tvReplayDayGroups
    val categories = catalog.categoriesState.value
    // Only the account's own live categories can be replay groups; the sidebar entries with
    // negative ids (favourites, FHD parent and the like) are left out.
    val replayGroups = remember(categories) { categories.filter { it.type == ContentType.LIVE && it.id > 0 } }
    // -1 when the selected category is not among the replay groups, for example a special entry:
    // its index finds no group, and indexOf(null) also returns -1.
    val selectedGroupIndex = replayGroups.indexOf(categories.getOrNull(catalog.selectedCatIndexState.value))
    val streams = catalog.streamsState.value
    // The shown channel is always in the picker: with streams [A (catch-up), B] and channel C, the
    // list is [C, A]; when C is already among the catch-up channels, the list keeps its order.
    val replayChannelsSafe = remember(streams, channel) {
        val withCatchup = streams.filter { it.type == ContentType.LIVE && it.hasCatchup }
        if (withCatchup.any { it.id == channel.id }) withCatchup else listOf(channel) + withCatchup
    }
    // With no day groups the days pane cannot take the focus, so helpers keep the focus in the
    // pickers.
    val canEnterDays = dayGroups.isNotEmpty()

    // These states are remembered without keys, so they outlive a switch to another channel on
    // this page; the effect below resets the day indexes for the new channel.
    val focusedPane = remember { mutableStateOf(ReplayPaneFocus.DAYS) }
    val showChannelPicker = remember { mutableStateOf(false) }
    val showGroupPicker = remember { mutableStateOf(false) }
    val userInChannelPicker = remember { mutableStateOf(false) }
    val focusedChannelIndex = remember { mutableStateOf(0) }
    val focusedReplayGroupIndex = remember { mutableStateOf(0) }
    val selectedDayIndex = remember { mutableStateOf(0) }
    val focusedDayIndex = remember { mutableStateOf(0) }
    val selectedProgramIndex = remember { mutableStateOf(0) }
    // Null means nothing to scroll to; selection helpers set it and the scroll effect further down
    // consumes it and sets it back to null.
    val pendingProgramScrollIndex = remember { mutableStateOf<Int?>(null) }
    val lastReplayShortcut = remember { mutableStateOf<ReplayShortcutState?>(null) }
    // Artwork cache keyed by buildReplayPlaybackKey; entries are never removed here, so a
    // programme seen once is not resolved again while the page stays.
    val artworkByProgramKey = remember { mutableStateMapOf<String, ReplayArtworkUi>() }
    val groupFocusRequester = remember { FocusRequester() }
    val channelFocusRequester = remember { FocusRequester() }
    val dayFocusRequester = remember { FocusRequester() }
    val programFocusRequester = remember { FocusRequester() }
    // Clock handed to the programme rows, refreshed every 30 s; the loop ends when the page leaves
    // composition and produceState cancels it.
    val replayNowMs = produceState(System.currentTimeMillis()) {
        while (true) {
            delay(30_000L)
            value = System.currentTimeMillis()
        }
    }
    // Remembered so that the same lambda instance is handed to the helpers on every recomposition.
    val onChooseAnotherGroup = remember { { focusedPane.value = ReplayPaneFocus.CHANNELS } }
    // Maps a picker row back to its index in the full category list; an index with no group gives
    // -1 and loads nothing.
    val onSelectReplayGroup: (Int) -> Unit = { idx ->
        val catIndex = categories.indexOf(replayGroups.getOrNull(idx))
        if (catIndex >= 0) state.scope.launch { state.loadStreamsFor(ContentType.LIVE, catIndex, MediaPosterSortMode.ORIGIN) }
    }

    // A loaded channel opens on its most recent day; one without catch-up opens the channel picker.
    LaunchedEffect(channel.id, dayGroups, playback.tvReplayLoading) {
        // While loading, nothing is reset; the effect runs again when the loading flag flips,
        // since it is one of its keys.
        if (playback.tvReplayLoading) return@LaunchedEffect
        selectedDayIndex.value = 0
        focusedDayIndex.value = 0
        if (dayGroups.isNotEmpty()) {
            // Day 0 is the most recent day; the pending scroll set by selectReplayDay is dropped
            // right after, so opening does not scroll the programme list.
            selectReplayDay(dayGroups, selectedDayIndex, focusedDayIndex, selectedProgramIndex, pendingProgramScrollIndex, 0)
            pendingProgramScrollIndex.value = null
            focusDaysPane(true, userInChannelPicker, showChannelPicker, showGroupPicker, focusedPane, selectedDayIndex, focusedDayIndex, dayFocusRequester)
        } else {
            // No day to show: the focus goes to the channel picker on the shown channel.
            openReplayChannelPicker(
                replayChannelsSafe, userInChannelPicker, channel, focusedChannelIndex, showChannelPicker, showGroupPicker,
                focusedPane, channelFocusRequester,
            )
        }
    }
    // Back clears the replay state only while nothing is playing; during playback the player gets
    // the key.
    BackHandler(enabled = state.playbackDetailsState.playingState.value == null) { state.clearTvReplayStateForLivePlayback() }

    // Sees the keys the panes did not consume, since it sits on the outer column.
    val interceptor = ReplayKeyInterceptor(
        canEnterDays, dayGroups, showGroupPicker, replayChannelsSafe, userInChannelPicker, showChannelPicker, focusedPane,
        channelFocusRequester, selectedDayIndex, focusedDayIndex, dayFocusRequester, replayGroups, onChooseAnotherGroup,
        selectedGroupIndex, focusedReplayGroupIndex, groupFocusRequester, channel, focusedChannelIndex, selectedProgramIndex,
        pendingProgramScrollIndex, programFocusRequester,
    )
    Column(modifier = Modifier.fillMaxSize().onKeyEvent { interceptor(it) }, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Replay · ${channel.name}", color = Color.White, fontSize = 20.sp)
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (showGroupPicker.value) {
                // Runs each time the picker appears; runCatching covers a request made before the
                // focused row is attached.
                LaunchedEffect(Unit) { runCatching { groupFocusRequester.requestFocus() } }
                LazyColumn(modifier = Modifier.width(200.dp).fillMaxHeight()) {
                    itemsIndexed(replayGroups) { idx, group ->
                        val onSelect = ReplayGroupSelectAction(
                            idx, onSelectReplayGroup, onChooseAnotherGroup, focusedReplayGroupIndex, focusedChannelIndex,
                            userInChannelPicker, replayChannelsSafe, showChannelPicker, showGroupPicker, focusedPane, channelFocusRequester,
                        )
                        val keys = ReplayGroupFocusKeyHandler(onSelect, null)
                        FocusListItem(
                            text = group.name,
                            selected = idx == selectedGroupIndex,
                            modifier = Modifier.then(if (idx == focusedReplayGroupIndex.value) Modifier.focusRequester(groupFocusRequester) else Modifier)
                                .onKeyEvent { keys(it) },
                            onFocused = ReplayGroupFocusAction(idx, focusedPane, focusedReplayGroupIndex),
                            onClick = onSelect,
                        )
                    }
                }
            }
            if (showChannelPicker.value) {
                // Same focus request as for the group picker, on the focused channel row.
                LaunchedEffect(Unit) { runCatching { channelFocusRequester.requestFocus() } }
                LazyColumn(modifier = Modifier.width(220.dp).fillMaxHeight()) {
                    itemsIndexed(replayChannelsSafe) { idx, stream ->
                        val onRight = ReplayDaysFocusAction(
                            canEnterDays, stream, channel, userInChannelPicker, showChannelPicker, showGroupPicker, focusedPane,
                            selectedDayIndex, focusedDayIndex, dayFocusRequester,
                        )
                        // Built per row with the same state as onRight, plus what is needed to go
                        // back to the group picker.
                        val onBack = ReplayDaysOrGroupAction(
                            canEnterDays, stream, channel, userInChannelPicker, showChannelPicker, showGroupPicker, focusedPane,
                            selectedDayIndex, focusedDayIndex, dayFocusRequester, replayGroups, onChooseAnotherGroup,
                            selectedGroupIndex, focusedReplayGroupIndex, groupFocusRequester,
                        )
                        val keys = ReplayGroupFocusKeyHandler(onRight, onBack)
                        FocusListItem(
                            text = stream.name,
                            selected = stream.id == channel.id,
                            modifier = Modifier.then(if (idx == focusedChannelIndex.value) Modifier.focusRequester(channelFocusRequester) else Modifier)
                                .onKeyEvent { keys(it) },
                            onFocused = ReplayChannelFocusAction(idx, focusedPane, focusedChannelIndex),
                            onClick = ReplayChannelSelectAction(
                                idx, stream, channel, state.replayActions::openTvReplayPage, this, userInChannelPicker, focusedChannelIndex,
                                showChannelPicker, showGroupPicker, focusedPane, selectedDayIndex, focusedDayIndex, dayFocusRequester,
                            ),
                        )
                    }
                }
            }
            // Loading wins over emptiness; the load error, when any, replaces the default text
            // only when there are no days.
            val status = when {
                playback.tvReplayLoading -> "Chargement…"
                dayGroups.isEmpty() -> playback.tvReplayError ?: "Aucun replay disponible pour cette chaîne."
                else -> null
            }
            if (status != null) {
                Text(status, color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp)
                // Leaves the Row early, so neither the days nor the programmes column is built.
                return@Row
            }
            // dayGroups is not empty here, so lastIndex is at least 0 and coerceIn cannot get an
            // empty range.
            val dayItem = ReplayDayGroupItem(
                dayGroups, selectedDayIndex.value.coerceIn(0, dayGroups.lastIndex), focusedDayIndex.value.coerceIn(0, dayGroups.lastIndex),
                dayFocusRequester, focusedPane, focusedDayIndex, replayChannelsSafe, focusedChannelIndex, channel, showChannelPicker,
                showGroupPicker, dayGroups, selectedDayIndex, selectedProgramIndex, pendingProgramScrollIndex, userInChannelPicker,
                channelFocusRequester, programFocusRequester,
            )
            LazyColumn(modifier = Modifier.width(220.dp).fillMaxHeight()) {
                items(dayGroups.size) { dayItem.invoke(this, it) }
            }
            // An out-of-range day gives an empty list rather than a crash.
            val programs = dayGroups.getOrNull(selectedDayIndex.value)?.items.orEmpty()
            // With 5 programmes and index 9 this gives 4; with no programmes the range is 0..0 and
            // it gives 0.
            val safeProgramIndex = selectedProgramIndex.value.coerceIn(0, (programs.size - 1).coerceAtLeast(0))
            // The day's programmes get their artwork as the resolver scores it (hour slots have none).
            LaunchedEffect(channel.id, programs) {
                // Programmes are resolved one after another; automatic hour slots are skipped.
                programs.filterNot { isReplayAutomaticHourProgram(it) }.forEach { program ->
                    val key = buildReplayPlaybackKey(channel.id, program)
                    if (key !in artworkByProgramKey) {
                        // A failure or null result stores nothing, so the programme is tried again
                        // the next time this effect runs.
                        runCatching { resolveReplayArtworkLocked(prefs, state.baseState.tmdbApiKey, channel, program) }.getOrNull()?.let { artworkByProgramKey[key] = it }
                    }
                }
            }
            val listState = rememberLazyListState()
            // A day or programme chosen by key: scroll its card into the list, then give it the focus.
            LaunchedEffect(pendingProgramScrollIndex.value) {
                val target = pendingProgramScrollIndex.value ?: return@LaunchedEffect
                // The index is checked against the current programmes, since the day may have
                // changed since it was set.
                if (target in programs.indices) listState.scrollToItem(target)
                // The focus only moves when the programmes pane is the active one; the index is
                // cleared either way.
                if (focusedPane.value == ReplayPaneFocus.PROGRAMS) runCatching { programFocusRequester.requestFocus() }
                pendingProgramScrollIndex.value = null
            }
            // Without a replay controller, OK on a programme does nothing.
            val programItem = ReplayProgramItem(
                programs, channel, playback.tvReplayProgressByKey, artworkByProgramKey, safeProgramIndex, programFocusRequester,
                focusedPane, selectedProgramIndex, canEnterDays, showChannelPicker, showGroupPicker, focusedDayIndex,
                selectedDayIndex, prefs, { program -> playerReplay?.play(channel, program) }, replayNowMs, userInChannelPicker,
                dayFocusRequester, lastReplayShortcut,
            )
            // The programme list takes all the width left by the pickers and the days column.
            LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxHeight()) {
                items(programs.size) { programItem.invoke(this, it) }
            }
        }
    }
}
