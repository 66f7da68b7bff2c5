/*
 * Renders one row of the replay programme list. It reads the catch-up programme at the given index
 * and derives its duration, time range, saved progress, artwork and live state. These go to
 * ReplayProgramFocusCard with five action objects. Progress and artwork come from two maps under
 * the same key, built from the channel id and the programme. The live fields depend on the replay
 * clock in replayNowMsDelegate, and the actions receive the shared pane, picker, day and programme
 * MutableState delegates plus the day focus requester.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

internal class ReplayProgramItem(
    private val items: List<XtreamCatchupProgram>,
    private val channel: XtreamStream,
    private val progressByKey: Map<String, PlaybackEntity>,
    private val artworkByProgramKey: androidx.compose.runtime.snapshots.SnapshotStateMap<String, ReplayArtworkUi>,
    private val safeProgramIndex: Int,
    private val programFocusRequester: FocusRequester,
    private val focusedPaneDelegate: MutableState<ReplayPaneFocus>,
    private val selectedProgramIndexDelegate: MutableState<Int>,
    private val canEnterDaysFromChannelPicker: Boolean,
    private val showChannelPickerDelegate: MutableState<Boolean>,
    private val showGroupPickerDelegate: MutableState<Boolean>,
    private val focusedDayIndexDelegate: MutableState<Int>,
    private val selectedDayIndexDelegate: MutableState<Int>,
    private val prefs: SharedPreferences,
    private val onPlay: (XtreamCatchupProgram) -> Unit,
    private val replayNowMsDelegate: androidx.compose.runtime.State<Long>,
    private val userInChannelPickerDelegate: MutableState<Boolean>,
    private val dayFocusRequester: FocusRequester,
    private val lastReplayShortcutDelegate: MutableState<ReplayShortcutState?>,
) : LazyItemScopeComposable {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val program = items[index]
        // The duration is clamped at zero. For example, start 5000 and end 3000 passes 0 to
        // formatPlayerTime instead of -2000.
        val duration = formatPlayerTime((program.endMs - program.startMs).coerceAtLeast(0L))
        // One key serves both lookups below. A missing entry yields null, and the card then gets
        // no progress or no artwork.
        val playbackKey = buildReplayPlaybackKey(channel.id, program)
        val replayEntity = progressByKey[playbackKey]
        val replayArtwork = artworkByProgramKey[playbackKey]
        // Artwork is dropped for programmes that isReplayAutomaticHourProgram accepts, even when
        // an entry exists.
        val showReplayArtwork = replayArtwork.takeUnless { isReplayAutomaticHourProgram(program) }
        // Reading the State value here makes Compose recompose this row when the clock changes.
        // The live flag, progress fraction and label are then all computed from the same instant.
        val nowReplayMs = replayNowMsDelegate.value
        val isLive = isReplayProgramLive(program, nowReplayMs)
        val liveProgress = replayLiveProgressFraction(program, nowReplayMs)
        val title = program.title
        val subtitle = "${formatEpgTimeRange(program.startMs, program.endMs)}  $duration"
        // The highlight needs both the index match and focus on the PROGRAMS pane, so it
        // disappears while another pane has focus. The focus requester below depends on the index
        // alone: only the row at safeProgramIndex gets it.
        val selected = index == safeProgramIndex && focusedPaneDelegate.value == ReplayPaneFocus.PROGRAMS
        val liveLabel = if (isLive) formatReplayLiveStatusLabel(program, nowReplayMs) else null
        val channelLogo = channel.icon
        val requestFocus = if (
            index == safeProgramIndex ||
            (safeProgramIndex == 0 && index == 0)
        ) programFocusRequester else null
        val onFocus = remember(index, focusedPaneDelegate, selectedProgramIndexDelegate) {
            ReplayProgramSelectAction(index, focusedPaneDelegate, selectedProgramIndexDelegate)
        }
        // Left and Enter build different action classes from identical arguments, both directed at
        // the day list through dayFocusRequester and the day delegates.
        val onGoLeft = remember(
            canEnterDaysFromChannelPicker,
            showChannelPickerDelegate,
            showGroupPickerDelegate,
            focusedPaneDelegate,
            focusedDayIndexDelegate,
            selectedDayIndexDelegate,
        ) {
            ReplayFocusDaysAction(
                canEnterDaysFromChannelPicker, userInChannelPickerDelegate, showChannelPickerDelegate, showGroupPickerDelegate,
                focusedPaneDelegate, selectedDayIndexDelegate, focusedDayIndexDelegate, dayFocusRequester,
            )
        }
        val onGoRight = remember { ReplayNoOpAction }
        val onEnter = remember(
            canEnterDaysFromChannelPicker,
            showChannelPickerDelegate,
            showGroupPickerDelegate,
            focusedPaneDelegate,
            focusedDayIndexDelegate,
            selectedDayIndexDelegate,
        ) {
            ReplayFocusDaysFallbackAction(
                canEnterDaysFromChannelPicker, userInChannelPickerDelegate, showChannelPickerDelegate, showGroupPickerDelegate,
                focusedPaneDelegate, selectedDayIndexDelegate, focusedDayIndexDelegate, dayFocusRequester,
            )
        }
        // The play action is rebuilt when the channel, programme, prefs or onPlay changes. It also
        // receives lastReplayShortcutDelegate.
        val onOpenPlayer = remember(channel, program, prefs, onPlay) {
            ReplayPlayProgramAction(channel, program, prefs, onPlay, lastReplayShortcutDelegate)
        }

        ReplayProgramFocusCard(
            title = title,
            subtitle = subtitle,
            selected = selected,
            progress = replayEntity,
            isCurrent = isLive,
            currentProgressFraction = liveProgress,
            currentLabel = liveLabel,
            replayArtwork = showReplayArtwork,
            channelLogoUrl = channelLogo,
            focusRequester = requestFocus,
            onFocus = onFocus,
            onGoLeft = onGoLeft,
            onGoRight = onGoRight,
            onEnter = onEnter,
            onOpenPlayer = onOpenPlayer,
        )
        // A 1dp gap follows every programme row, inside its item.
        Spacer(Modifier.height(1.dp))
    }
}
