/*
 * Draws one entry in a lazy horizontal row of a channel's programs for tonight. It takes the
 * program at `index`, draws a separator before every entry but the first, and then draws a card
 * 300 dp wide. The card gets the channel icon, the reminder state from the active reminders, and
 * whether replay is available at `nowMs`. It also gets the focus request and the open callback.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.TonightChannelProgramItemContent(
    items: List<TonightProgramUi>,
    row: ProgramGuideRowUi,
    nowMs: Long,
    activeProgramReminders: List<ProgramGuideReminder>,
    reminderScopeKey: String,
    visualFocusedCard: Int?,
    nativeFocusEnabled: Boolean,
    onRowFocused: () -> Unit,
    onOpenProgram: (TonightProgramUi) -> Unit,
    index: Int
) {
    // `index` must lie within `items.indices`, or this lookup throws.
    val program = items[index]
    Row(
        modifier = Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Thin separator before every program except the first one
        if (index > 0) {
            // The separator covers 72% of the row height and uses the themed separator colour,
            // with 14%-alpha white as the base colour.
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight(0.72f)
                    .background(PosterFocusStyle.themedSeparator(Color.White.copy(alpha = 0.14f))),
            )
            Spacer(
                modifier = Modifier.width(6.dp),
            )
        }
        // `showChannel` is true only for index 0, so the channel appears once, on the card that
        // has no separator. `requestKeyFocus` is three-valued: it is null when no card is focused.
        // If `visualFocusedCard` is 2, it is true for index 2 and false for index 3. `remember`
        // keeps the same open lambda across recompositions until `onOpenProgram` or `program`
        // changes.
        TonightProgramCard(
            item = program,
            channelIcon = row.channel.icon,
            nowMs = nowMs,
            modifier = Modifier
                .width(300.dp)
                .fillMaxHeight(),
            showChannel = index == 0,
            reminderScheduled = programGuideReminderCardIsScheduled(
                activeProgramReminders = activeProgramReminders,
                reminderScopeKey = reminderScopeKey,
                channelId = row.channel.id,
                title = program.title,
                startMs = program.startMs,
            ),
            replayAvailable = tonightReplayAvailable(
                channel = row.channel,
                program = program,
                nowMs = nowMs,
            ),
            launchAllowed = nativeFocusEnabled,
            requestKeyFocus = visualFocusedCard?.equals(index),
            onFocused = onRowFocused,
            onOpen = remember(onOpenProgram, program) {
                { onOpenProgram(program) }
            },
        )
    }
}
