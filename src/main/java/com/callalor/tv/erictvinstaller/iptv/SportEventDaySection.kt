package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A sports broadcast as a guide card: null when its start is unknown or it ended before [nowMs]; it
 * ends after its duration (unknown: open), its sport as genre, its event as badge when [showEventBadge].
 */
internal fun sportBroadcastAsTonightProgram(
    item: TvSportsFrSnapshotStore.SportBroadcast,
    nowMs: Long,
    showEventBadge: Boolean,
): TonightProgramUi? {
    val start = item.eventStartMs ?: return null
    val end = if (item.durationMinutes > 0) start + item.durationMinutes * 60_000L else null
    if (end != null && end <= nowMs) return null
    return TonightProgramUi(
        title = item.title, startMs = start, imageUrl = item.imageUrl.ifBlank { null }, genre = item.sportLabel.ifBlank { null },
        ageRating = null, flags = emptyList(), isEvent = showEventBadge, endMs = end, sportStatus = item.status,
        sportLabel = item.sportLabel, sportCompetition = item.eventName, sportCompetitionKey = item.competitionSlug,
        sportPriority = item.priority,
    )
}

/**
 * Une journée de la rangée « sport du jour » : son libellé, puis ses retransmissions en cartes
 * ([SportEventDayItemContent]) sur les chaînes du compte ; OK passe par [openAction].
 */
@Composable
internal fun SportEventDaySection(
    day: SportEventDayGroup,
    sportEventChannelByKey: Map<String, XtreamStream>,
    nowMs: Long,
    reminderScopeKey: String,
    activeProgramReminders: List<ProgramGuideReminder>,
    hideChipEventTitles: Boolean = false,
    openAction: (XtreamStream, TonightProgramUi) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(day.label, color = Color.White, fontSize = 16.sp)
        LazyRow(modifier = Modifier.fillMaxWidth().height(118.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                day.events.size,
                key = { TvSportsFrLiveItemsKey.key(it, day.events[it]) },
                contentType = TvSportsFrLiveItemsContentType.contentType,
            ) { index ->
                SportEventDayItemContent(
                    day.events, index, sportEventChannelByKey, !hideChipEventTitles, nowMs,
                    activeProgramReminders, reminderScopeKey, openAction,
                )
            }
        }
    }
}
