/*
 * Renders one card of the sports-of-the-day row. It takes the broadcast at index, looks up its
 * channel stream, converts it to a TonightProgramUi and shows it as a TonightProgramCard. From the
 * second item on, a thin vertical separator comes before the card. A broadcast whose channel key
 * is missing from channelByKey, or whose conversion returns null, renders nothing.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Une carte de la rangée sport du jour, précédée d’un séparateur à partir de la deuxième. */
@Composable
internal fun SportEventDayItemContent(
    items: List<TvSportsFrSnapshotStore.SportBroadcast>,
    index: Int,
    channelByKey: Map<String, XtreamStream>,
    showEventBadge: Boolean,
    nowMs: Long,
    activeProgramReminders: List<ProgramGuideReminder>,
    reminderScopeKey: String,
    onOpenProgram: (XtreamStream, TonightProgramUi) -> Unit,
) {
    val item = items[index]
    // Entries without a matching stream are skipped silently, so the row can hold broadcasts for
    // channels that are not loaded.
    val stream = channelByKey[item.channelKey] ?: return
    // The conversion is cached per item and showEventBadge, and the clock is read only when it is
    // recomputed, so later recompositions keep the first timestamp rather than nowMs.
    val program = remember(item, showEventBadge) {
        sportBroadcastAsTonightProgram(item, System.currentTimeMillis(), showEventBadge)
    } ?: return
    Row(
        modifier = Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Séparateur vertical entre programmes.
        if (index > 0) {
            Box(
                Modifier
                    .width(1.dp)
                    .fillMaxHeight(0.72f)
                    .background(
                        PosterFocusStyle.themedSeparator(Color.White.copy(alpha = 0.14f)),
                    ),
            )
            Spacer(Modifier.width(6.dp))
        }
        // Only the first card shows the channel. The reminder flag matches on scope key, stream
        // id, title and start time.
        TonightProgramCard(
            item = program,
            channelIcon = stream.icon,
            nowMs = nowMs,
            replayAvailable = tonightReplayAvailable(stream, program, nowMs),
            showChannel = index == 0,
            reminderScheduled = programGuideReminderCardIsScheduled(
                activeProgramReminders,
                reminderScopeKey,
                stream.id,
                program.title,
                program.startMs,
            ),
            modifier = Modifier
                .width(300.dp)
                .fillMaxHeight(),
            onFocused = {},
            onOpen = { onOpenProgram(stream, program) },
        )
    }
}
