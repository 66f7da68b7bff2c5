/*
 * Renders one day of sport events as a lazy-list item for ChannelUi channels. The invoke operator
 * takes the day group at the given index and wraps the channel callback and the shared
 * detail-program state in a remembered open action. It passes both to SportEventDaySection along
 * with the channel map, the current time and the reminders.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ItemsIndexedSection6(
    private val items: List<SportEventDayGroup>,
    private val sportEventChannelByKey: Map<String, ChannelUi>,
    private val nowMs: Long,
    private val reminderScopeKey: String,
    private val activeProgramReminders: List<ProgramReminderUi>,
    private val onOpenChannel: (ChannelUi) -> Unit,
    private val tonightDetailProgramMs: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // This throws for an index outside 0 until items.size.
        val day = this.items.get(index = index)
        val sheetOpen =
            androidx.compose.runtime
                .remember(this.onOpenChannel) {
                    TonightSportEventOpenAction(
                        onOpenChannel = this.onOpenChannel,
                        tonightDetailProgramMs = this.tonightDetailProgramMs,
                    )
                }
        SportEventDaySection(
            day = day,
            sportEventChannelByKey = this.sportEventChannelByKey,
            nowMs = this.nowMs,
            reminderScopeKey = this.reminderScopeKey,
            activeProgramReminders = this.activeProgramReminders,
            hideChipEventTitles = false,
            openAction = sheetOpen,
        )
    }
}
