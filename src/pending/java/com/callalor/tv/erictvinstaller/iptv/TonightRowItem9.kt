/*
 * Renders one channel row of the program guide as a lazy-list item. The invoke operator takes the
 * row and its tonight programs at the given index, looks up the channel's group number, and
 * derives the card that the motor focus points at for this row. Tabs other than Soir and Direct
 * get a horizontally scrollable row with its own scroll state. Soir and Direct get a plain row
 * whose programs are enriched from the shared poster map. In both branches, motor mode replaces
 * free horizontal movement with the motor card index, and the callbacks are wrapped in remembered
 * action objects.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

/**
 * The motor, focused-row, focused-card and poster-map holders are shared with the caller. Reading
 * them during composition makes this item recompose when they change.
 */
private class TonightRowItem9(
    private val items: List<Pair<ProgramGuideRowUi, List<TonightProgramUi>>>,
    private val groupNumberById: Map<String, Int>,
    private val rowsMotorEnabled: Boolean,
    private val period: ProgramGuideTab,
    private val nowMs: Long,
    private val reminderScopeKey: String,
    private val activeProgramReminders: List<ProgramReminderUi>,
    private val onRowFocused: (ProgramGuideRowUi) -> Unit,
    private val onOpenChannel: (ChannelUi) -> Unit,
    private val scrollableRowStates: Map<String, TonightScrollableRowState>,
    private val motorFocusedDelegate: MutableState<Boolean>,
    private val focusedRowIndexDelegate: MutableIntState,
    private val focusedCardIndexDelegate: MutableIntState,
    private val tmdbPosterByKeyDelegate: MutableState<Map<String, String>>,
    private val tonightDetailProgramMs: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // This throws for an index outside 0 until items.size.
        val (row, tonightPrograms) = this.items.get(index = index)
        // This is null when the channel id has no entry in groupNumberById.
        val groupNumber: Int? = this.groupNumberById.get(key = row.channel.id)
        // Card index driven by the remote-control "motor" focus for this row.
        val motorCardForRow by
            androidx.compose.runtime.remember(index, this.rowsMotorEnabled) {
                // The derived state is recreated when index or rowsMotorEnabled changes. Between
                // those changes it re-reads the motor holders and only notifies readers when the
                // resulting card index actually differs.
                androidx.compose.runtime.derivedStateOf<Int>(
                    calculation =
                        TonightMotorCardForRow(
                            rowsMotorEnabled = this.rowsMotorEnabled,
                            rowIndex = index,
                            motorFocusedDelegate = this.motorFocusedDelegate,
                            focusedRowIndexDelegate = this.focusedRowIndexDelegate,
                            focusedCardIndexDelegate = this.focusedCardIndexDelegate,
                        ),
                )
            }
        // Any tab other than Soir and Direct uses the scrollable row. Soir and Direct fall through
        // to the plain row below.
        if (this.period != ProgramGuideTab.Soir && this.period != ProgramGuideTab.Direct) {
            // This reads the current poster map through the state, which subscribes this item to
            // map changes.
            val posterByKey = this.tmdbPosterByKeyDelegate.component1()
            val enableHorizontalScroll = !this.rowsMotorEnabled
            // Motor mode and free scrolling exclude each other. For example, with rowsMotorEnabled
            // true and motorCardForRow 3, scrolling is off and the snap index is 3. With the motor
            // off, scrolling is on and the snap index is null.
            val horizontalSnapIndex: Int? =
                if (this.rowsMotorEnabled) {
                    motorCardForRow
                } else {
                    null
                }
            val nowMs = this.nowMs
            // This is keyed on the callback and the row, so each row keeps its own action until
            // either changes. It is passed as openAction, while opening a program detail goes
            // through openTonightDetailAction.
            val rowInteractionAction =
                androidx.compose.runtime
                    .remember(this.onRowFocused, row) {
                        TonightRowFocusAction(
                            onRowFocused = this.onRowFocused,
                            row = row,
                        )
                    }
            val reminderScopeKey = this.reminderScopeKey
            val activeProgramReminders = this.activeProgramReminders
            val rowScrollState =
                androidx.compose.runtime
                    .remember(this.scrollableRowStates, row) {
                        // The action is rebuilt when the shared map of per-row scroll states or
                        // the row changes.
                        TonightScrollableRowStateAction(
                            scrollableRowStates = this.scrollableRowStates,
                            row = row,
                        )
                    }
            val scrollableOpenAction =
                androidx.compose.runtime
                    .remember(this.onOpenChannel, row) {
                        // This combines the channel callback with the shared detail-program holder
                        // for this row. It is rebuilt only when the callback or the row changes.
                        TonightRowOpenAction(
                            row = row,
                            onOpenChannel = this.onOpenChannel,
                            tonightDetailProgramMs = this.tonightDetailProgramMs,
                        )
                    }
            TonightChannelProgramRowScrollable(
                rowIndex = index,
                row = row,
                tonightPrograms = tonightPrograms,
                tmdbPosterByKey = posterByKey,
                nowMs = nowMs,
                groupNumber = groupNumber,
                openAction = rowInteractionAction,
                reminderScopeKey = reminderScopeKey,
                activeProgramReminders = activeProgramReminders,
                enableHorizontalScroll = enableHorizontalScroll,
                horizontalSnapIndex = horizontalSnapIndex,
                rowScrollState = rowScrollState,
                openTonightDetailAction = scrollableOpenAction,
            )
        } else {
            // The map is read here so that it can act as a remember key for the poster merge
            // below.
            val posterByKey = this.tmdbPosterByKeyDelegate.component1()
            // The merge is recomputed only when the program list or the poster map changes.
            val effectiveTonightPrograms =
                androidx.compose.runtime.remember(tonightPrograms, posterByKey) {
                    // The original list is kept when no program received a poster.
                    var anyPosterApplied = false
                    val withPosters =
                        tonightPrograms.map<TonightProgramUi, TonightProgramUi> { program: TonightProgramUi ->
                            val updated =
                                tonightWithTmdbPoster(
                                    program = program,
                                    posterByKey = this.tmdbPosterByKeyDelegate.component1(),
                                )
                            // Any program returned as a different instance counts as changed. If
                            // every program comes back as the same instance, the original list
                            // reference is kept instead of the mapped copy.
                            if (updated !== program) {
                                anyPosterApplied = true
                            }
                            updated
                        }
                    if (anyPosterApplied) withPosters else tonightPrograms
                }
            val nowMs = this.nowMs
            // Only Soir shows all-day program cards. Direct reaches this branch with the flag set
            // to false.
            val allDayProgramCards = this.period == ProgramGuideTab.Soir
            val reminderScopeKey = this.reminderScopeKey
            val activeProgramReminders = this.activeProgramReminders
            val externalSubtitleColumnOverride = !this.rowsMotorEnabled
            // As in the scrollable branch, the motor decides the focus. With the motor off, the
            // subtitle column override is true and the focus index is null. With the motor on and
            // motorCardForRow at 2, the override is false and the focus index is 2.
            val externalHorizontalFocusIndex: Int? =
                if (this.rowsMotorEnabled) {
                    motorCardForRow
                } else {
                    null
                }
            // This is the same row focus wrapper as in the scrollable branch, keyed on the
            // callback and the row.
            val rowInteractionAction2 =
                androidx.compose.runtime
                    .remember(this.onRowFocused, row) {
                        TonightRowFocusAction(
                            onRowFocused = this.onRowFocused,
                            row = row,
                        )
                    }
            // This is the same row open wrapper as in the scrollable branch. It is rebuilt only
            // when the callback or the row changes.
            val openAction =
                androidx.compose.runtime
                    .remember(this.onOpenChannel, row) {
                        TonightRowOpenAction(
                            row = row,
                            onOpenChannel = this.onOpenChannel,
                            tonightDetailProgramMs = this.tonightDetailProgramMs,
                        )
                    }
            // The row receives the poster-enriched list, not the raw tonightPrograms.
            TonightChannelProgramRow(
                rowIndex = index,
                row = row,
                tonightPrograms = effectiveTonightPrograms,
                nowMs = nowMs,
                allDayProgramCards = allDayProgramCards,
                groupNumber = groupNumber,
                reminderScopeKey = reminderScopeKey,
                activeProgramReminders = activeProgramReminders,
                externalSubtitleColumnOverride = externalSubtitleColumnOverride,
                externalHorizontalFocusIndex = externalHorizontalFocusIndex,
                openAction = rowInteractionAction2,
                openTonightDetailAction = openAction,
            )
        }
    }
}
