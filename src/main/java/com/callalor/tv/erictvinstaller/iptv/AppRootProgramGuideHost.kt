package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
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
    val reminder = ProgramGuideReminder(scopeKey, channel.id, channel.name, program.title, program.startMs, program.endMs)
    return if (ProgramGuideReminderStore.contains(prefs, reminder)) {
        ProgramGuideReminderStore.cancel(prefs, reminder)
        false
    } else {
        ProgramGuideReminderStore.schedule(prefs, reminder)
    }
}

/**
 * Hôte des programmes TV : le guide de tv-programme.com par période (« Ce soir » d'abord), une
 * ligne par chaîne du compte. Une émission à venir pose ou retire son rappel ; une émission en
 * cours (ou passée) ouvre la chaîne.
 */
@Composable
internal fun AppRootProgramGuideHost(state: AppRootRenderLayerHostState) {
    val prefs = state.baseState.prefs
    val tab = remember { mutableStateOf(ProgramGuideTab.Soir) }
    val rows = remember { mutableStateOf<List<Pair<ProgramGuideRowUi, List<TonightProgramUi>>>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val reminders = remember { mutableStateOf(ProgramGuideReminderStore.load(prefs)) }
    val scopeKey = state.programGuideReminderScopeKey()
    LaunchedEffect(state.baseState.activePlaylistIdState.value) {
        try {
            val channels = withContext(Dispatchers.IO) {
                state.xtreamRepo.room.dao.getAllActiveLiveStreamsInGlobalOrder().map { appRootStreamEntityToXtream(ContentType.LIVE, it) }
            }
            rows.value = loadProgramGuideRows(state.context, channels)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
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
        val nowMs = System.currentTimeMillis()
        val (from, to) = programGuideTabWindow(tab.value, nowMs)
        val shown = rows.value.orEmpty().map { (row, programs) ->
            row to programs.filter { p ->
                if (tab.value == ProgramGuideTab.Direct) p.startMs <= nowMs && (p.endMs ?: Long.MAX_VALUE) > nowMs
                else p.startMs in from until to
            }
        }.filter { it.second.isNotEmpty() }
        when {
            error.value != null -> Text(error.value.orEmpty(), color = Color.White, fontSize = 16.sp)
            rows.value == null -> Text("Chargement du guide…", color = Color.White, fontSize = 16.sp)
            shown.isEmpty() -> Text("Aucun programme pour cette période.", color = Color.White, fontSize = 16.sp)
        }
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            itemsIndexed(shown) { index, (row, programs) ->
                TonightChannelProgramRow(
                    index, row, programs, nowMs, tab.value == ProgramGuideTab.Demain, tonightTntNumber(row.channel.name),
                    scopeKey, reminders.value, null, null,
                    openAction = { state.playLiveFromList(it, "program_guide") },
                    openTonightDetailAction = { channel, program ->
                        if (program.startMs > System.currentTimeMillis()) {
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
