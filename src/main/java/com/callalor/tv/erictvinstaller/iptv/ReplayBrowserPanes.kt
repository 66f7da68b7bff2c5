package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import org.json.JSONObject

/** Une ligne d'une liste paresseuse du replay ([ReplayDayGroupItem], [ReplayProgramItem]). */
internal interface LazyItemScopeComposable {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int)
}

internal fun isReplayRightKey(event: KeyEvent): Boolean = event.key == Key.DirectionRight
internal fun isReplayLeftKey(event: KeyEvent): Boolean = event.key == Key.DirectionLeft
internal fun isReplayBackKey(event: KeyEvent): Boolean = event.key == Key.Back || event.key == Key.Escape

/** Le programme où s'ouvre un jour : celui en cours, sinon le premier. */
internal fun firstReplayDisplayIndex(programs: List<XtreamCatchupProgram>, nowMs: Long = System.currentTimeMillis()): Int =
    programs.indexOfFirst { isReplayProgramLive(it, nowMs) }.coerceAtLeast(0)

/** Choisit le jour [index] : il devient le jour choisi et survolé, sa liste s'ouvre sur [firstReplayDisplayIndex]. */
internal fun selectReplayDay(
    dayGroups: List<ReplayDayGroupUi>,
    selectedDayIndex: MutableState<Int>,
    focusedDayIndex: MutableState<Int>,
    selectedProgramIndex: MutableState<Int>,
    pendingProgramScrollIndex: MutableState<Int?>,
    index: Int,
) {
    val day = dayGroups.getOrNull(index) ?: return
    selectedDayIndex.value = index
    focusedDayIndex.value = index
    val first = firstReplayDisplayIndex(day.items)
    selectedProgramIndex.value = first
    pendingProgramScrollIndex.value = first
}

/** Focus sur la colonne des jours (sélecteurs fermés), sur le jour choisi ; rien quand les jours ne sont pas ouverts. */
internal fun focusDaysPane(
    canEnterDaysFromChannelPicker: Boolean,
    userInChannelPicker: MutableState<Boolean>,
    showChannelPicker: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>,
    focusedPane: MutableState<ReplayPaneFocus>,
    selectedDayIndex: MutableState<Int>,
    focusedDayIndex: MutableState<Int>,
    dayFocusRequester: FocusRequester,
) {
    if (!canEnterDaysFromChannelPicker) return
    userInChannelPicker.value = false
    showChannelPicker.value = false
    showGroupPicker.value = false
    focusedPane.value = ReplayPaneFocus.DAYS
    focusedDayIndex.value = selectedDayIndex.value
    runCatching { dayFocusRequester.requestFocus() }
}

/** Focus sur la liste des programmes du jour [day], sur le programme [programIndex]. */
internal fun focusProgramsPane(
    dayGroups: List<ReplayDayGroupUi>,
    selectedDayIndex: MutableState<Int>,
    selectedProgramIndex: MutableState<Int>,
    showChannelPicker: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>,
    focusedPane: MutableState<ReplayPaneFocus>,
    pendingProgramScrollIndex: MutableState<Int?>,
    programFocusRequester: FocusRequester,
    day: Int,
    programIndex: Int,
) {
    val items = dayGroups.getOrNull(day)?.items.orEmpty()
    if (items.isEmpty()) return
    val index = programIndex.coerceIn(0, items.lastIndex)
    selectedDayIndex.value = day
    selectedProgramIndex.value = index
    showChannelPicker.value = false
    showGroupPicker.value = false
    focusedPane.value = ReplayPaneFocus.PROGRAMS
    // The card holding the requester may not be laid out yet: the page scrolls to it and asks again.
    pendingProgramScrollIndex.value = index
    runCatching { programFocusRequester.requestFocus() }
}

/** Ouvre le sélecteur de chaînes (groupes fermés) et y met le focus. */
internal fun focusChannelPicker(
    replayChannelsSafe: List<XtreamStream>,
    userInChannelPicker: MutableState<Boolean>,
    showChannelPicker: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>,
    focusedPane: MutableState<ReplayPaneFocus>,
    channelFocusRequester: FocusRequester,
) {
    if (replayChannelsSafe.isEmpty()) return
    showGroupPicker.value = false
    showChannelPicker.value = true
    focusedPane.value = ReplayPaneFocus.CHANNELS
    runCatching { channelFocusRequester.requestFocus() }
}

/** Ouvre le sélecteur de chaînes sur [channel]. */
internal fun openReplayChannelPicker(
    replayChannelsSafe: List<XtreamStream>,
    userInChannelPicker: MutableState<Boolean>,
    channel: XtreamStream,
    focusedChannelIndex: MutableState<Int>,
    showChannelPicker: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>,
    focusedPane: MutableState<ReplayPaneFocus>,
    channelFocusRequester: FocusRequester,
) {
    focusedChannelIndex.value = replayChannelsSafe.indexOfFirst { it.id == channel.id }.coerceAtLeast(0)
    userInChannelPicker.value = true
    focusChannelPicker(replayChannelsSafe, userInChannelPicker, showChannelPicker, showGroupPicker, focusedPane, channelFocusRequester)
}

/** Ouvre le sélecteur de groupes sur le groupe choisi ; sans groupe, [onChooseAnotherGroup]. */
internal fun openReplayGroupPicker(
    replayGroups: List<XtreamCategory>,
    onChooseAnotherGroup: (() -> Unit)?,
    selectedGroupIndex: Int,
    showChannelPicker: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>,
    focusedPane: MutableState<ReplayPaneFocus>,
    focusedReplayGroupIndex: MutableState<Int>,
    groupFocusRequester: FocusRequester,
) {
    if (replayGroups.isEmpty()) {
        onChooseAnotherGroup?.invoke()
        return
    }
    focusedReplayGroupIndex.value = selectedGroupIndex.coerceIn(0, replayGroups.lastIndex)
    showChannelPicker.value = false
    showGroupPicker.value = true
    focusedPane.value = ReplayPaneFocus.CHANNELS
    runCatching { groupFocusRequester.requestFocus() }
}

/** Clé de la progression (et de l'artwork) d'un programme rattrapable d'une chaîne. */
internal fun buildReplayPlaybackKey(channelId: Int, program: XtreamCatchupProgram): String =
    "replay:$channelId:${program.replayProgramIdentity()}"

/** Une tranche horaire sans fiche (une heure pile, sans description) : pas d'artwork. */
internal fun isReplayAutomaticHourProgram(program: XtreamCatchupProgram): Boolean =
    program.endMs - program.startMs == 3_600_000L && program.startMs % 3_600_000L == 0L && program.description.isNullOrBlank()

internal fun isReplayProgramLive(program: XtreamCatchupProgram, nowMs: Long): Boolean =
    nowMs >= program.startMs && nowMs < program.endMs

/** La part écoulée d'un programme en cours, null hors de son créneau. */
internal fun replayLiveProgressFraction(program: XtreamCatchupProgram, nowMs: Long): Float? {
    if (!isReplayProgramLive(program, nowMs)) return null
    return ((nowMs - program.startMs).toFloat() / (program.endMs - program.startMs).toFloat()).coerceIn(0f, 1f)
}

/** "En cours · encore 12 min". */
internal fun formatReplayLiveStatusLabel(program: XtreamCatchupProgram, nowMs: Long): String =
    "En cours · encore ${((program.endMs - nowMs).coerceAtLeast(0L) + 59_999L) / 60_000L} min"

private const val LAST_REPLAY_SHORTCUT_KEY = "replay_last_shortcut_v1"

/** Garde le dernier programme lancé depuis le replay (raccourci). */
internal fun writeLastReplayShortcut(prefs: SharedPreferences, shortcut: ReplayShortcutState) {
    val json = JSONObject()
        .put("channelId", shortcut.channelId).put("channelName", shortcut.channelName)
        .put("channelLogoUrl", shortcut.channelLogoUrl).put("title", shortcut.title)
        .put("description", shortcut.description).put("startMs", shortcut.startMs).put("endMs", shortcut.endMs)
    prefs.edit().putString(LAST_REPLAY_SHORTCUT_KEY, json.toString()).apply()
}
