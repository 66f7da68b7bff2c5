/*
 * Builds the TV guide screen and its helpers. Each time the active playlist changes, all active
 * live channels are read from Room on the IO dispatcher. From that channel list, the sports events
 * and the guide rows are loaded concurrently. Sports broadcasts are matched to catalogue channels
 * through shared lookup keys, then grouped into days. Every recomposition filters the loaded rows
 * to the selected tab's time window, using the current time. Reminders live in prefs under a
 * playlist|profile key, and the screen reloads them from prefs after each toggle.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The reminders' scope: one subscription of one profile. */
internal fun AppRootRenderLayerHostState.programGuideReminderScopeKey(): String =
    "${baseState.activePlaylistIdState.value}|${baseState.activeUserProfileIdState.value}"

/**
 * Sets or cancels the reminder of a programme still to come on [channel] (it ends where the next
 * one starts, three hours later when unknown); answers whether one is now set.
 */
internal fun toggleProgramGuideReminder(
    prefs: android.content.SharedPreferences,
    scopeKey: String,
    channel: XtreamStream,
    program: TonightProgramUi,
): Boolean {
    // The reminder is identified by scope, channel id and name, title, start and end, so the same
    // programme under another profile or playlist is a separate reminder.
    val reminder = ProgramGuideReminder(scopeKey, channel.id, channel.name, program.title, program.startMs, program.endMs)
    return if (ProgramGuideReminderStore.contains(prefs, reminder)) {
        ProgramGuideReminderStore.cancel(prefs, reminder)
        false
    } else {
        // The answer is whatever schedule returns, so a schedule that does not take reads as "not
        // set".
        ProgramGuideReminderStore.schedule(prefs, reminder)
    }
}

/**
 * The sports-of-the-day row's days: the coming broadcasts ([loadSportsEvents]) shown on a catalogue
 * channel ([programGuideChannelLookupKeys]), grouped by Paris day (« Aujourd'hui », « Demain », then the date).
 */
internal fun sportEventDayGroups(
    events: List<TvSportsFrSnapshotStore.SportBroadcast>,
    channelByKey: Map<String, XtreamStream>,
): List<SportEventDayGroup> {
    // Only the keys for offset 0 and 1 get fixed labels. They match a group only if parisDateKey
    // yields the same yyyy-MM-dd text as fmt below.
    val labels = mapOf(TvSportsFrSnapshotStore.parisDateKey(0) to "Aujourd'hui", TvSportsFrSnapshotStore.parisDateKey(1) to "Demain")
    // Grouping keys come from startMs in the Paris zone. Days appear in the order of each day's
    // first event in the input, because groupBy keeps insertion order.
    val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("Europe/Paris") }
    // Other days are labelled with the French weekday, day number and month name, in the same zone
    // as the grouping key.
    val dayLabel = java.text.SimpleDateFormat("EEEE d MMMM", java.util.Locale.FRANCE).apply { timeZone = fmt.timeZone }
    // A row's cards are keyed by TvSportsFrLiveItemsKey: a broadcast the feed repeats shows once.
    return events.filter { it.eventStartMs != null && it.channelKey in channelByKey }.distinctBy { TvSportsFrLiveItemsKey.key(0, it) }
        .groupBy { fmt.format(java.util.Date(it.startMs)) }
        .map { (day, list) -> SportEventDayGroup(day, labels[day] ?: dayLabel.format(java.util.Date(list.first().startMs)), list) }
}

/** The catalogue channel of each broadcast's channel, by the broadcast's [TvSportsFrSnapshotStore.SportBroadcast.channelKey]. */
internal fun sportEventChannelsByKey(
    events: List<TvSportsFrSnapshotStore.SportBroadcast>,
    channels: List<XtreamStream>,
): Map<String, XtreamStream> {
    // Every channel is indexed under each of its lookup keys. With putIfAbsent, the first channel
    // in list order keeps a key that several channels share.
    val byKey = HashMap<String, XtreamStream>()
    channels.forEach { c -> programGuideChannelLookupKeys(c.name).forEach { byKey.putIfAbsent(it, c) } }
    // A broadcast gets the channel of the first of its own lookup keys that hits the index.
    // Broadcasts with no hit are dropped. If two broadcasts share a channelKey, toMap keeps the
    // later one's match.
    return events.mapNotNull { b -> programGuideChannelLookupKeys(b.channelName).firstNotNullOfOrNull { byKey[it] }?.let { b.channelKey to it } }.toMap()
}

/**
 * Hôte des programmes TV : le guide de tv-programme.com par période (« Ce soir » d'abord), une
 * ligne par chaîne du compte, précédées de la rangée « sport du jour » ([SportEventDaySection] : OK
 * ouvre la chaîne du match). Une émission à venir pose ou retire son rappel ; une émission en
 * cours (ou passée) ouvre la chaîne.
 */
@Composable
internal fun AppRootProgramGuideHost(state: AppRootRenderLayerHostState) {
    val prefs = state.baseState.prefs
    val tab = remember { mutableStateOf(ProgramGuideTab.Soir) }
    // null means the rows are not loaded yet. The placeholder below uses that as its loading flag.
    val rows = remember { mutableStateOf<ProgramGuideTonightRowsLoadState?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Loaded once, on first composition. After that, only a reminder toggle on this screen
    // refreshes it.
    val reminders = remember { mutableStateOf(ProgramGuideReminderStore.load(prefs)) }
    // Recomputed on every composition, so it follows a change of playlist or profile.
    val scopeKey = state.programGuideReminderScopeKey()
    val sportChannels = remember { mutableStateOf<Map<String, XtreamStream>>(emptyMap()) }
    val sportDays = remember { mutableStateOf<List<SportEventDayGroup>>(emptyList()) }
    val tonightDetailProgramMs = remember { mutableStateOf<Long?>(null) }
    val tonightFilter = remember { mutableStateOf(TonightFilter.TOUT) }
    // Keyed on the active playlist: switching playlists cancels the running load and starts a new
    // one.
    LaunchedEffect(state.baseState.activePlaylistIdState.value) {
        try {
            val channels = withContext(Dispatchers.IO) {
                state.xtreamRepo.room.dao.getAllActiveLiveStreamsInGlobalOrder().map { appRootStreamEntityToXtream(ContentType.LIVE, it) }
            }
            // A child coroutine, so the guide rows load without waiting for the sports feed. It is
            // cancelled together with the effect. A null feed counts as no events.
            launch {
                val events = loadSportsEvents(state.context).orEmpty()
                sportChannels.value = sportEventChannelsByKey(events, channels)
                // Grouped from the map just stored, so only broadcasts on a catalogue channel are
                // kept.
                sportDays.value = sportEventDayGroups(events, sportChannels.value)
            }
            // The rows are tagged with the playlist id read when loading finishes.
            rows.value = ProgramGuideTonightRowsLoadState(loadProgramGuideRows(state.context, channels), state.baseState.activePlaylistIdState.value)
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a playlist switch or leaving the screen stops the load
            // without showing the error.
            throw e
        } catch (e: Throwable) {
            // Any other failure shows a fixed message, and the rows stay null.
            error.value = "Guide TV indisponible."
        }
    }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(sectionTitle(Section.PROGRAMS_TV), color = Color.White, fontSize = 24.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ProgramGuideTab.entries.forEach { t ->
                FocusListItem(text = t.label, selected = t == tab.value, modifier = Modifier.width(112.dp), onClick = { tab.value = t })
            }
        }
        // Sampled once per composition, so the Direct filter and the tab window reflect the time
        // of the last recomposition.
        val nowMs = System.currentTimeMillis()
        val (from, to) = programGuideTabWindow(tab.value, nowMs)
        // The Direct tab keeps programmes on air now: started at or before now and ending after
        // it, with an unknown end counting as still on. A programme from 20:00 with no end still
        // shows at 23:00. Other tabs keep starts in [from, to). Channels left with no programme
        // are dropped.
        val shown = rows.value?.rows.orEmpty().map { (row, programs) ->
            row to programs.filter { p ->
                if (tab.value == ProgramGuideTab.Direct) p.startMs <= nowMs && (p.endMs ?: Long.MAX_VALUE) > nowMs
                else p.startMs in from until to
            }
        }.filter { it.second.isNotEmpty() }
        error.value?.let { Text(it, color = Color.White, fontSize = 16.sp) }
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            val sportDay = ItemsIndexedSection3(
                sportDays.value, sportChannels.value, nowMs, scopeKey, reminders.value,
                { state.playLiveFromList(it, "program_guide") }, tonightDetailProgramMs,
            )
            items(sportDays.value.size) { index -> sportDay(this, index) }
            // The placeholder appears only when there is no error and no channel row passes the
            // filter. Its first argument is true while the rows are still loading.
            if (error.value == null && shown.isEmpty()) item {
                TonightRowsPlaceholder(rows.value == null, false, tab.value, if (tab.value == ProgramGuideTab.Demain) 1 else 0, tonightFilter)
            }
            itemsIndexed(shown) { index, (row, programs) ->
                TonightChannelProgramRow(
                    index, row, programs, nowMs, tab.value == ProgramGuideTab.Demain, tonightTntNumber(row.channel.name),
                    scopeKey, reminders.value, null, null,
                    openAction = { state.playLiveFromList(it, "program_guide") },
                    openTonightDetailAction = { channel, program ->
                        if (program.startMs > System.currentTimeMillis()) {
                            // Whether the programme is upcoming is decided with the clock at click
                            // time, not with nowMs. After the toggle, the store is reloaded so
                            // that every row shows the new reminder state.
                            toggleProgramGuideReminder(prefs, scopeKey, channel, program)
                            reminders.value = ProgramGuideReminderStore.load(prefs)
                        } else {
                            state.playLiveFromList(channel, "program_guide")
                        }
                    },
                )
            }
        }
    }
}
