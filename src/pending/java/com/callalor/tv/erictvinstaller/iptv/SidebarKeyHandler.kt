/*
 * Handles key events for the sidebar category row at position idx and returns true for each event
 * it consumes. Up/Down key downs are throttled first through two shared timestamps. The main when
 * then chooses one case by key and phase: Up on the first row moves focus to the search button or
 * header toggle, the first and last rows block wrap-around, and Right or OK releases select the
 * group. OK key downs also start a 450 ms long-press timer, and the state it leaves in shared
 * MutableState fields keeps the next release from also selecting.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.os.SystemClock
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The Mutable* fields are passed in by the caller, and this handler only reads and writes them.
 * Their values therefore carry over between separate key events and are not reset per event.
 */
private class SidebarKeyHandler(
    private val idx: Int,
    private val onSearch: (() -> Unit)?,
    private val thisColumn: ColumnScope,
    private val headerToggleLabel: String?,
    private val onHeaderToggle: ((Boolean) -> Unit)?,
    private val groups: List<String>,
    private val selectGroupOnRight: Boolean,
    private val forceFirstEntryFocusOnGroupSelect: Boolean,
    private val restoreFocusNonce: Int,
    private val onSelectGroup: (Int) -> Unit,
    private val onSidebarExitLeft: (() -> Unit)?,
    private val onGroupLongPress: ((String, Int) -> Unit)?,
    private val scope: CoroutineScope,
    private val sidebarRepeatInitialDownAt: MutableLongState,
    private val sidebarRepeatLastMoveAt: MutableLongState,
    private val sidebarSearchButtonRequester: FocusRequester,
    private val sidebarHeaderToggleRequester: FocusRequester,
    private val restoreNonceSuppressedByGroupSelect: MutableIntState,
    private val groupStableKeys: List<String>,
    private val pendingGridFocusTargetGroupKey: MutableState<String?>,
    private val gridState: LazyGridState,
    private val entryFocusRequester: FocusRequester,
    private val catOkDownAt: MutableState<Long?>,
    private val catLongPressTriggered: MutableState<Boolean>,
    private val catSuppressClickAfterLongPress: MutableState<Boolean>,
    private val catLongPressJob: MutableState<Job?>,
    private val groupName: String,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent
                        // Center, Enter and keypad Enter all count as OK, both for long-press
                        // timing and for selection on release.
                        val isOkKey =
                            event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
                        // Only Up/Down key downs are throttled; their key ups go straight into the
                        // when below.
                        if ((event.key == Key.DirectionUp || event.key == Key.DirectionDown) &&
                            event.type == KeyEventType.KeyDown
                        ) {
                            val nowMs = SystemClock.uptimeMillis()
                            // A repeatCount above zero marks an auto-repeat event from a held key,
                            // so it is held to the slower hold rules rather than the tap rule.
                            if (event.nativeKeyEvent.repeatCount > 0) {
                                val held = nowMs - sidebarRepeatInitialDownAt.longValue
                                val dt = nowMs - sidebarRepeatLastMoveAt.longValue
                                // Example with the first down at 0 ms: a repeat at 500 is dropped
                                // (held < 900), a repeat at 950 moves and sets the last move to
                                // 950, 1000 is dropped (dt 50), and 1110 moves (dt 160 is not
                                // below 160). A dropped event returns true, so focus stays put.
                                if (held < 900L || dt < 160L) return true
                                sidebarRepeatLastMoveAt.longValue = nowMs
                            } else {
                                // Anti-rebond "tap rapide"
                                val dt = nowMs - sidebarRepeatLastMoveAt.longValue
                                // A fresh press within 120 ms of the last accepted move is
                                // swallowed, so two quick taps move focus only once.
                                if (dt < 120L) return true
                                // Resetting both timestamps here starts the 900 ms hold window
                                // from this press.
                                sidebarRepeatInitialDownAt.longValue = nowMs
                                sidebarRepeatLastMoveAt.longValue = nowMs
                            }
                        }
                        // The first matching case wins, so the order matters. Returning false lets
                        // default focus handling act, as for Up/Down between middle rows.
                        return when {
                            // The search button takes precedence over the header toggle. The key
                            // up is consumed too, but focus is only requested on the key down.
                            event.key == Key.DirectionUp && idx == 0 && onSearch != null -> {
                                // Intercepter pour empêcher la sidebar de bouger ; focus demandé en KeyDown.
                                if (event.type == KeyEventType.KeyDown) {
                                    // runCatching drops any exception from requestFocus, so a
                                    // failed request still consumes the key.
                                    runCatching { sidebarSearchButtonRequester.requestFocus() }
                                }
                                true
                            }

                            // The toggle needs both a non-blank label and a callback. Otherwise
                            // this case is skipped and the next one blocks the move.
                            event.key == Key.DirectionUp &&
                                    idx == 0 &&
                                    !headerToggleLabel.isNullOrBlank() &&
                                    onHeaderToggle != null -> {
                                if (event.type == KeyEventType.KeyDown) {
                                    runCatching { sidebarHeaderToggleRequester.requestFocus() }
                                }
                                true
                            }

                            // This case is reached on the first row when neither a search button
                            // nor a header toggle applies.
                            event.key == Key.DirectionUp && idx == 0 -> {
                                // Empêcher "wrap" première -> dernière catégorie
                                true
                            }

                            // This consumes both key down and key up on the last row, so focus
                            // cannot leave the list downward from here.
                            event.key == Key.DirectionDown && idx == groups.lastIndex -> {
                                // Empêcher "wrap" dernière -> première catégorie
                                true
                            }

                            // The key down is consumed so focus does not slide right before the
                            // release selects.
                            event.key == Key.DirectionRight && selectGroupOnRight && event.type == KeyEventType.KeyDown -> {
                                // Sélection à DROITE : on consomme le KeyDown, la sélection se fait sur KeyUp.
                                true
                            }

                            event.key == Key.DirectionRight && selectGroupOnRight && event.type == KeyEventType.KeyUp -> {
                                // Sélection à DROITE : appliquer sur relâchement.
                                if (forceFirstEntryFocusOnGroupSelect) {
                                    // Recording the current nonce is done only when first-entry
                                    // focus is forced, and before onSelectGroup runs.
                                    restoreNonceSuppressedByGroupSelect.intValue = restoreFocusNonce
                                }
                                // The pending target key and the queued focus request are both set
                                // before onSelectGroup, so anything reacting to the selection
                                // already sees them.
                                pendingGridFocusTargetGroupKey.value = groupKeyFor(groupStableKeys, groups, idx)
                                if (forceFirstEntryFocusOnGroupSelect) {
                                    queueFirstPosterFocusRequest(scope, gridState, entryFocusRequester)
                                }
                                onSelectGroup(idx)
                                true
                            }

                            // Right with selectGroupOnRight off is still consumed in both phases,
                            // so this row never hands focus rightward by itself.
                            event.key == Key.DirectionRight -> {
                                // Autres cas DirectionRight : l'événement est consommé.
                                true
                            }

                            (event.key == Key.DirectionLeft || event.key == Key.Back) &&
                                    event.type == KeyEventType.KeyUp -> {
                                // N'appeler le handler que sur KeyUp.
                                if (onSidebarExitLeft != null) {
                                    // Left and Back act on release only. Without an exit handler,
                                    // false lets the event propagate.
                                    onSidebarExitLeft()
                                    true
                                } else {
                                    false
                                }
                            }
                            (event.key == Key.DirectionLeft || event.key == Key.Back) &&
                                    event.type == KeyEventType.KeyDown -> {
                                // Consommer le KeyDown seulement si un handler de sortie existe.
                                onSidebarExitLeft != null
                            }

                            // While OK is held, auto-repeat key downs arrive with catOkDownAt
                            // already set, so the timer is not restarted; only whether the value
                            // is null is read here.
                            isOkKey && event.type == KeyEventType.KeyDown -> {
                                if (catOkDownAt.value == null) {
                                    catOkDownAt.value = System.currentTimeMillis()
                                    catLongPressTriggered.value = false
                                    catSuppressClickAfterLongPress.value = false
                                    // Any stale job from an earlier press is cancelled before it
                                    // is replaced.
                                    catLongPressJob.value?.cancel()
                                    // With no long-press callback there is no timer, and the
                                    // release always selects.
                                    catLongPressJob.value = if (onGroupLongPress != null) {
                                        scope.launch {
                                            delay(450L)
                                            // Confirmer l'état actuel APRÈS le délai
                                            if (catOkDownAt.value == null) return@launch
                                            // Both flags are set before the callback, so the
                                            // following release sees a long press even if the
                                            // callback changes focus.
                                            catLongPressTriggered.value = true
                                            catSuppressClickAfterLongPress.value = true
                                            onGroupLongPress.invoke(groupName, idx)
                                        }
                                    } else {
                                        null
                                    }
                                }
                                true
                            }

                            isOkKey && event.type == KeyEventType.KeyUp -> {
                                // The timer is cancelled first so it cannot fire after this
                                // release has been decided.
                                catLongPressJob.value?.cancel()
                                catLongPressJob.value = null
                                // The flags are read before catLongPressTriggered is reset below;
                                // catSuppressClickAfterLongPress is left set for now.
                                val wasLongPress =
                                    catLongPressTriggered.value || catSuppressClickAfterLongPress.value
                                catOkDownAt.value = null
                                catLongPressTriggered.value = false
                                if (wasLongPress) {
                                    // Appui long sur Catégorie: on ne sélectionne pas en plus sur ce relâchement.
                                    scope.launch {
                                        // The suppression flag stays set for 60 ms after release,
                                        // then clears. A click path reading it during that window
                                        // can tell the release ended a long press.
                                        delay(60L)
                                        catSuppressClickAfterLongPress.value = false
                                    }
                                    true
                                } else {
                                    // OK sur relâchement : même sélection que DirectionRight.
                                    if (forceFirstEntryFocusOnGroupSelect) {
                                        // This short press runs the same steps in the same order
                                        // as the Right release above.
                                        restoreNonceSuppressedByGroupSelect.intValue = restoreFocusNonce
                                    }
                                    pendingGridFocusTargetGroupKey.value =
                                        groupKeyFor(groupStableKeys, groups, idx)
                                    if (forceFirstEntryFocusOnGroupSelect) {
                                        queueFirstPosterFocusRequest(scope, gridState, entryFocusRequester)
                                    }
                                    onSelectGroup(idx)
                                    true
                                }
                            }

                            else -> false
                        }
    }
}
