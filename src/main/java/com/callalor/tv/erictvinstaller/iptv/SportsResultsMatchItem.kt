/*
 * Renders one entry of a lazy horizontal list of sports matches. Given the item scope and an
 * index, it looks up the match in items, draws a divider before every card except the first, and
 * builds one SportsResultsMatchCard. The channel stream id is resolved first. The icon, replay
 * flag, reminder state and indicative choices all follow from that id and the match status. The
 * constructor callbacks are wrapped so the card can call them without knowing its match.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class SportsResultsMatchItem(
    private val items: List<SportsResultsMatch>,
    private val channelEpoch: Int,
    private val resolveChannelStreamId: (SportsResultsMatch) -> Int?,
    private val channelIconFor: (Int) -> String?,
    private val replayAvailableFor: (SportsResultsMatch, Int) -> Boolean,
    private val reminderStateFor: (SportsResultsMatch, Int) -> Boolean?,
    private val section: SportsResultsSection,
    private val onNavigateUp: () -> Unit,
    private val firstCardFocusRequester: FocusRequester?,
    private val onOpenStandings: ((SportsResultsMatch) -> Unit)?,
    private val onPlayResume: (SportsResultsMatch) -> Unit,
    private val indicativeChoicesFor: (SportsResultsMatch) -> List<String>,
    private val onOpenIndicative: (SportsResultsMatch, String) -> Unit,
    private val onWatch: (String) -> Unit,
    private val onReplay: (SportsResultsMatch, Int) -> Unit,
    private val onToggleReminder: (SportsResultsMatch, Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit { @Composable
    /**
     * The index must be valid for items. The same index is compared with section.matches for the
     * last-card flag, so the two lists are expected to line up.
     */
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val match = items[index]
        Row(
            modifier = Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Thin divider in front of every card except the first one
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .fillMaxHeight(0.72f)
                        .background(PosterFocusStyle.themedSeparator(Color.White.copy(alpha = 0.14f)))
                )
                Spacer(modifier = Modifier.width(6.dp))
            }
            // A negative channelEpoch skips channel resolution and leaves the id null. The card
            // then gets no icon, no replay and no reminder state, and indicative choices are
            // offered instead when the match has an indicative channel.
            val resolvedChannelStreamId = if (channelEpoch >= 0) resolveChannelStreamId(match) else null
            val channelIcon = resolvedChannelStreamId?.let { channelIconFor(it) }
            // Replay needs a FINISHED match, a resolved channel and a true result from
            // replayAvailableFor. Any other status gives false without calling the lookup.
            val replayAvailable = match.status == SportsResultsStatus.FINISHED &&
                resolvedChannelStreamId != null &&
                replayAvailableFor(match, resolvedChannelStreamId)
            // Reminder state is only requested for UPCOMING matches with a channel. In every other
            // case it is null, which is also a value the lookup itself may return.
            val reminderState = if (match.status == SportsResultsStatus.UPCOMING && resolvedChannelStreamId != null) {
                reminderStateFor(match, resolvedChannelStreamId)
            } else null
            // Only index 0 receives firstCardFocusRequester, and onPlayResume stays null when
            // videoUrl is empty. The replay and reminder callbacks take back the stream id the
            // card was given.
            SportsResultsMatchCard(
                match = match,
                channelStreamId = resolvedChannelStreamId,
                channelIcon = channelIcon,
                replayAvailable = replayAvailable,
                reminderState = reminderState,
                isFirstCard = index == 0,
                isLastCard = index == section.matches.lastIndex,
                onNavigateUp = onNavigateUp,
                firstItemFocusRequester = if (index == 0) firstCardFocusRequester else null,
                onOpenStandings = onOpenStandings?.let { openStandings -> { openStandings(match) } },
                onPlayResume = if (match.videoUrl.isNotEmpty()) { { onPlayResume(match) } } else null,
                indicativeChoices = if (resolvedChannelStreamId == null && match.indicativeChannel.isNotEmpty()) indicativeChoicesFor(match) else emptyList(),
                onOpenIndicative = { channel -> onOpenIndicative(match, channel) },
                onWatch = onWatch,
                onReplay = { channelStreamId -> onReplay(match, channelStreamId) },
                onToggleReminder = { channelStreamId -> onToggleReminder(match, channelStreamId) }
            )
        }
    }
}
