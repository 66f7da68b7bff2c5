/*
 * Builds the programme guide rows: external guide programmes are grouped by normalised channel
 * key, attached to the catalogue live channels whose name normalises to the same key, and turned
 * into cards where each card ends at the next card's start. programGuideTabWindow gives each tab a
 * time range in the device's zone, tonightReplayAvailable decides the replay badge, and
 * tonightTntNumber maps a channel name to its free-channel number. TonightChannelProgramRow draws
 * one row per channel: a header with the group number and channel name, then a LazyRow whose items
 * are drawn by TonightChannelProgramItemContent, while TonightProgramCard draws a single card with
 * its live progress bar.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/** TNT numbers of the French free channels, by guide key; null for any other channel. */
internal fun tonightTntNumber(channelName: String): Int? {
    // One trailing " hd" is removed first, then one " fhd", and the trim drops any leftover
    // spaces; for example "tf1 hd" becomes "tf1" and gives 1, and a key with no entry in the table
    // gives null.
    val key = normalizeGuideKey(channelName).removeSuffix(" hd").removeSuffix(" fhd").trim()
    return TNT_NUMBERS[key]
}

/**
 * Both "bfmtv" and "bfm tv" map to 15, so either spelling of the key finds the channel; no key
 * maps to 19, so no channel ever gets that number.
 */
private val TNT_NUMBERS = mapOf(
    "tf1" to 1, "france 2" to 2, "france 3" to 3, "canal" to 4, "france 5" to 5, "m6" to 6, "arte" to 7,
    "c8" to 8, "w9" to 9, "tmc" to 10, "tfx" to 11, "nrj 12" to 12, "lcp" to 13, "france 4" to 14,
    "bfmtv" to 15, "bfm tv" to 15, "cnews" to 16, "cstar" to 17, "gulli" to 18, "tf1 series films" to 20,
    "l equipe" to 21, "6ter" to 22, "rmc story" to 23, "rmc decouverte" to 24, "cherie 25" to 25,
    "lci" to 26, "franceinfo" to 27,
)

/** Replay of a past programme: the channel keeps an archive and the programme started within it. */
internal fun tonightReplayAvailable(channel: XtreamStream, program: TonightProgramUi, nowMs: Long): Boolean =
    channel.hasCatchup && program.startMs < nowMs &&
        nowMs - program.startMs <= (channel.catchupDays ?: 0).coerceAtLeast(1) * 24L * 3_600_000L

/** The local-time window of a guide tab on [day]: Direct is "now", the others a part of the day. */
internal fun programGuideTabWindow(tab: ProgramGuideTab, nowMs: Long, day: LocalDate = LocalDate.now()): Pair<Long, Long> {
    // Gives the epoch milliseconds of hour h on day d in the system default zone; for example,
    // at(day, 20) is 20:00 local time on that day.
    fun at(d: LocalDate, h: Int) = d.atTime(LocalTime.of(h, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    return when (tab) {
        // Direct is a one-millisecond window starting at nowMs, so only programmes that cover the
        // current instant overlap it.
        ProgramGuideTab.Direct -> nowMs to nowMs + 1
        ProgramGuideTab.Matin -> at(day, 6) to at(day, 12)
        ProgramGuideTab.ApresMidi -> at(day, 12) to at(day, 20)
        ProgramGuideTab.Soir -> at(day, 20) to at(day, 23)
        // Nuit crosses midnight and runs from 23:00 on day to 06:00 the next day.
        ProgramGuideTab.Nuit -> at(day, 23) to at(day.plusDays(1), 6)
        // Demain runs from 06:00 tomorrow to 00:00 on the day after, so the 00:00–06:00 hours of
        // tomorrow fall under Nuit, not Demain.
        ProgramGuideTab.Demain -> at(day.plusDays(1), 6) to at(day.plusDays(2), 0)
    }
}

/** A channel's guide programmes as cards (one per start and title, as [TonightProgramKey] keys them): each ends where the next one starts. */
internal fun tonightProgramsOf(externals: List<ExternalTvProgram>): List<TonightProgramUi> {
    // Sorting comes before distinctBy, so of two entries with the same start and title only the
    // first is kept. Two entries with the same start but different titles both stay, and the first
    // then gets a zero-length span. Example: A 20:00, A 20:00, B 21:00 gives A 20:00–21:00 and B
    // 21:00 with no end.
    val sorted = externals.sortedBy { it.startMs }.distinctBy { it.startMs to it.title }
    // endMs is the next card's startMs, so the last card has a null end, which TonightProgramCard
    // treats as never ending. The description fills both summary and fullSummary.
    return sorted.mapIndexed { i, p ->
        TonightProgramUi(
            title = p.title, startMs = p.startMs, imageUrl = p.imageUrl, genre = p.genre, ageRating = p.ageRating,
            flags = p.flags, summary = p.description, endMs = sorted.getOrNull(i + 1)?.startMs, fullSummary = p.description,
            sourceGuideKey = p.channelKey,
        )
    }
}

/**
 * The guide rows: today's programmes from tv-programme.com ([loadCountry]) put on the catalogue's
 * live channels of the same name, channels in TNT order.
 */
internal suspend fun loadProgramGuideRows(context: Context, channels: List<XtreamStream>): List<Pair<ProgramGuideRowUi, List<TonightProgramUi>>> {
    // The guide is loaded once, before the channel loop; every channel looks itself up in the same
    // result.
    val externals = loadCountry("", context)
    // groupBy keeps each channel's entries in the order loadCountry returned them. currentExternal
    // below is the last entry in that order that has started, so it is the programme on air only
    // when that order is by start time.
    val byKey = externals.groupBy { it.channelKey }
    return channels.mapNotNull { channel ->
        val key = normalizeGuideKey(channel.name)
        // Catalogue channels whose key has no guide entry produce no row.
        val list = byKey[key] ?: return@mapNotNull null
        val programs = tonightProgramsOf(list)
        val now = System.currentTimeMillis()
        // The row's own programs, currentProgram and nextProgram stay empty. The cards travel as
        // the second element of the pair, and the raw entries travel in externalPrograms.
        val row = ProgramGuideRowUi(
            channel = channel, channelLookupKeys = setOf(key), programs = emptyList(), currentProgram = null, nextProgram = null,
            currentExternal = list.lastOrNull { it.startMs <= now }, externalPrograms = list,
        )
        // If a channel appears twice in the catalogue, distinctBy on the channel id keeps its
        // first row; the rows are then sorted with TntNumberComparator.
        row to programs
    }.distinctBy { it.first.channel.id }.sortedWith(TntNumberComparator())
}

/**
 * Carte d'une émission du guide : heure, titre, genre ; l'icône de la chaîne sur la première carte
 * d'une ligne ; « En cours » avec sa progression, « Replay » ou « Rappel programmé » selon le cas.
 */
@Composable
internal fun TonightProgramCard(
    item: TonightProgramUi,
    channelIcon: String?,
    nowMs: Long,
    modifier: Modifier = Modifier,
    showChannel: Boolean = false,
    reminderScheduled: Boolean = false,
    replayAvailable: Boolean = false,
    launchAllowed: Boolean = true,
    requestKeyFocus: Boolean? = null,
    onFocused: () -> Unit = {},
    onOpen: () -> Unit,
) {
    // Local focus flag: onFocused fires only when the card goes from unfocused to focused, not on
    // every focus event.
    var focused by remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    // The formatter is remembered so it is not rebuilt on each recomposition; it uses the default
    // time zone and a 24-hour "HH:mm" pattern.
    val fmt = remember { SimpleDateFormat("HH:mm", Locale.FRANCE) }
    // A card is live when it has started and has not ended. A null end counts as Long.MAX_VALUE,
    // so the last card of a row shows "En cours" as soon as it starts.
    val live = item.startMs <= nowMs && (item.endMs ?: Long.MAX_VALUE) > nowMs
    // Keyed on requestKeyFocus, so focus is requested each time it changes to true. runCatching
    // swallows the exception thrown when the requester is not attached yet.
    LaunchedEffect(requestKeyFocus) { if (requestKeyFocus == true) runCatching { requester.requestFocus() } }
    // background is applied before padding, so the blue or translucent fill also covers the 10 dp
    // padding. When launchAllowed is false, clicking is disabled but the card can still take
    // focus.
    Column(
        modifier = modifier
            .focusRequester(requester)
            .onFocusChanged { if (it.isFocused && !focused) onFocused(); focused = it.isFocused }
            .background(if (focused) Color(0xFF3D7BFF) else Color.White.copy(alpha = 0.06f), RoundedCornerShape(10.dp))
            .clickable(enabled = launchAllowed, onClick = onOpen)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (showChannel && !channelIcon.isNullOrBlank()) AsyncImage(channelIcon, null, modifier = Modifier.width(28.dp).height(18.dp))
            // Example: a start at 20:50 and an end at 22:35 show "20:50 – 22:35"; a card with no
            // end shows only "20:50".
            Text(
                fmt.format(Date(item.startMs)) + (item.endMs?.let { " – " + fmt.format(Date(it)) } ?: ""),
                color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp,
            )
            if (live) Text("En cours", color = Color(0xFFFF4D6A), fontSize = 12.sp)
        }
        Text(item.title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        item.genre?.let { Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, maxLines = 1) }
        when {
            // The reminder label takes priority, so a programme with both a reminder and a replay
            // shows only "Rappel programmé".
            reminderScheduled -> Text("Rappel programmé", color = Color(0xFFFFC940), fontSize = 12.sp)
            replayAvailable -> Text("Replay", color = Color(0xFF8EA1C4), fontSize = 12.sp)
        }
        if (live) {
            val end = item.endMs
            // Example: a start at 20:00, an end at 22:00 and now at 21:30 give 90/120 = 0.75. With
            // no end, or an end not after the start, progress is 0, which avoids dividing by zero
            // or by a negative span.
            val progress = if (end != null && end > item.startMs) (nowMs - item.startMs).toFloat() / (end - item.startMs) else 0f
            Box(Modifier.fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.15f))) {
                Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(3.dp).background(Color(0xFFFF4D6A)))
            }
        }
    }
}

/**
 * Une ligne du guide : le nom de la chaîne (avec son numéro de groupe), puis ses émissions de la
 * période en cartes, l'émission ouverte par [openTonightDetailAction], la chaîne par [openAction].
 */
@Composable
internal fun TonightChannelProgramRow(
    rowIndex: Int,
    row: ProgramGuideRowUi,
    tonightPrograms: List<TonightProgramUi>,
    nowMs: Long,
    allDayProgramCards: Boolean,
    groupNumber: Int?,
    reminderScopeKey: String,
    activeProgramReminders: List<ProgramGuideReminder>,
    externalSubtitleColumnOverride: String?,
    externalHorizontalFocusIndex: Int?,
    openAction: (XtreamStream) -> Unit,
    openTonightDetailAction: (XtreamStream, TonightProgramUi) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Example: group number 3 and channel "TF1" give "3. TF1"; without a group number the
            // name stands alone. Clicking the name opens the channel.
            Text(
                listOfNotNull(groupNumber?.toString(), row.channel.name).joinToString(". "),
                color = Color.White, fontSize = 16.sp,
                modifier = Modifier.clickable { openAction(row.channel) },
            )
            (externalSubtitleColumnOverride ?: row.currentExternal?.title?.takeIf { !allDayProgramCards })?.let {
                // The override wins. Otherwise the current external title appears only when
                // allDayProgramCards is false.
                Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, maxLines = 1)
            }
        }
        LazyRow(modifier = Modifier.fillMaxWidth().height(118.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Items are keyed by TonightProgramKey from the index and the programme. The
            // horizontal focus index is passed only to the first row (rowIndex 0), and row focus
            // is ignored here.
            items(tonightPrograms.size, key = { TonightProgramKey.key(it, tonightPrograms[it]) }) { index ->
                TonightChannelProgramItemContent(
                    tonightPrograms, row, nowMs, activeProgramReminders, reminderScopeKey,
                    externalHorizontalFocusIndex?.takeIf { rowIndex == 0 }, true,
                    onRowFocused = {}, onOpenProgram = { openTonightDetailAction(row.channel, it) }, index = index,
                )
            }
        }
    }
}
