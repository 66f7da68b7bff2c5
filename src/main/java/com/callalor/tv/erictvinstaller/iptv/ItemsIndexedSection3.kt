/*
 * Renders one day of sport events as a lazy-list item. The invoke operator picks the day group at
 * the given index and wraps the channel callback and the shared detail-program state in one
 * remembered open action. It then hands the day, the channel map, the current time, the reminder
 * scope and the active reminders to SportEventDaySection.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Item content for the first sport event day list; the sixth section argument is left at its default.
internal class ItemsIndexedSection3(
    private val items: List<SportEventDayGroup>,
    private val sportEventChannelByKey: Map<String, XtreamStream>,
    private val nowMs: Long,
    private val reminderScopeKey: String,
    private val activeProgramReminders: List<ProgramGuideReminder>,
    private val onOpenChannel: (XtreamStream) -> Unit,
    private val tonightDetailProgramMs: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // This throws for an index outside 0 until items.size, so callers must pass indices within
        // the list.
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
            openAction = sheetOpen,
        )
    }
}
