/*
 * Turns remote-control key events on the stream column into focus moves, playback, long-press
 * actions and hold-to-scroll behaviour, and is used as a plain `(KeyEvent) -> Boolean` handler.
 * Every piece of gesture state lives in the `MutableState` and `Job` holders passed in by the
 * caller, so it survives between events and is shared with the coroutine tasks this handler
 * launches. In the single-scroll-motor mode, OK and Right act on the focused stream, and Up/Down
 * go through a hold detector that makes one immediate move and keeps at most one `HoldScrollLoop`
 * job. Otherwise Up/Down only start a `KeyDownScrollLoop` and leave the event unconsumed.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Régie clavier D-pad de la colonne streams de `XtreamBrowser`.
 *
 *  - Catégories affichées : toute touche (KeyDown / KeyUp) renvoie le focus à `categoryFocusRequester`.
 *  - Long-press OK → callback `onStreamLongPress`.
 *  - Maintien Haut/Bas : déplacement immédiat puis boucle de défilement.
 */
internal class StreamKeyHandler(
    private val showCategories: Boolean,
    private val thisBox: BoxScope,
    private val onStreamListExitLeft: (() -> Unit)?,
    private val streams: List<XtreamStream>,
    private val useSingleScrollMotor: Boolean,
    private val initialStreamIndex: Int,
    private val onStreamLongPress: ((XtreamStream) -> Unit)?,
    private val scope: CoroutineScope,
    private val onPlay: (XtreamStream) -> Unit,
    private val onStreamRight: ((XtreamStream) -> Unit)?,
    private val title: String,
    private val streamListState: LazyListState,
    private val selectedStreamId: Int?,
    private val tvRadioChannelJumpEnabled: Boolean,
    private val lastKeyDownMs: MutableState<Long>,
    private val categoryFocusRequester: FocusRequester,
    private val focusedItemIndex: MutableState<Int>,
    private val streamOkDownAt: MutableState<Long?>,
    private val streamLongPressTriggered: MutableState<Boolean>,
    private val streamSuppressClickAfterLongPress: MutableState<Boolean>,
    private val streamLongPressJob: MutableState<Job?>,
    private val lastPhysicalKeyUpAtMs: MutableState<Long>,
    private val holdLoopRunning: MutableState<Boolean>,
    private val channelJumpButtonRequester: FocusRequester,
    private val searchButtonRequester: FocusRequester,
    private val holdDirection: MutableState<Int>,
    private val holdScrollJob: MutableState<Job?>,
    private val holdCandidateDirection: MutableState<Int>,
    private val holdCandidateFirstDownMs: MutableState<Long>,
    private val holdCandidateDownCount: MutableState<Int>,
    private val holdSawNativeRepeat: MutableState<Boolean>,
    private val lastImmediateMoveAtMs: MutableState<Long>,
    private val pendingFocusSyncAfterHold: MutableState<Boolean>,
    private val pendingHoldHoverStreamRef: AtomicReference<XtreamStream?>,
    private val deferredHoverJob: MutableState<Job?>,
    private val latestOnHover: State<(XtreamStream) -> Unit>,
    private val streamFocusRequester: FocusRequester,
    private val itemFocusRequesters: Array<FocusRequester>,
    private val perfProfile: MutableState<HoldScrollProfile>,
    private val perfPrefs: SharedPreferences,
) : (KeyEvent) -> Boolean {
    // Lets an instance be passed directly wherever a key handler lambda is expected.
    override fun invoke(event: KeyEvent): Boolean = handleKeyEvent(event)

    // Returning true consumes the event; false lets Compose continue its default handling, such as
    // moving focus.
    private fun handleKeyEvent(event: KeyEvent): Boolean {
            val key = event.key
            // While categories are shown, the stream column swallows every key and sends focus
            // back to the category list; other event types are consumed without that request.
            if (showCategories) {
                if (event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp) {
                    runCatching { categoryFocusRequester.requestFocus() }
                }
                return true
            }
            // Both KeyDown and KeyUp are consumed, so the exit callback fires once, on release,
            // and no default Left focus move happens.
            if (key == Key.DirectionLeft && !showCategories && onStreamListExitLeft != null) {
                if (event.type == KeyEventType.KeyUp) {
                    onStreamListExitLeft.invoke()
                }
                return true
            }
            // With no streams there is nothing to move to or play, so the key is left to the
            // default handling.
            if (streams.isEmpty()) return false

            if (useSingleScrollMotor) {
                // Falls back to the initial index clamped into range; for example, with 10
                // streams, `focusedItemIndex` = -1 and `initialStreamIndex` = 15, OK acts on index
                // 9.
                val okIndex = (focusedItemIndex.value.takeIf { it in streams.indices }
                    ?: initialStreamIndex.coerceIn(0, streams.lastIndex))
                val okStream = streams.getOrNull(okIndex)
                // Any previous timer is cancelled first, so at most one long-press job is stored;
                // with no callback or no stream the slot is cleared to null.
                fun startStreamLongPressTimer() {
                    streamLongPressJob.value?.cancel()
                    streamLongPressJob.value = if (onStreamLongPress == null || okStream == null) {
                        null
                    } else {
                        scope.launch(
                            block = StreamLongPressTask(
                                onStreamLongPress = onStreamLongPress,
                                okStream = okStream,
                                streamOkDownAt = streamOkDownAt,
                                streamLongPressTriggered = streamLongPressTriggered,
                                streamSuppressClickAfterLongPress = streamSuppressClickAfterLongPress,
                            )
                        )
                    }
                }
                // Clears the slot as well as cancelling, so a later check does not find a finished
                // job.
                fun cancelStreamLongPressTimer() {
                    streamLongPressJob.value?.cancel()
                    streamLongPressJob.value = null
                }
                if (key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter) {
                    if (event.type == KeyEventType.KeyDown) {
                        // Only the first KeyDown of a press arms the timer; key repeats arrive
                        // while `streamOkDownAt` is already set and are simply consumed.
                        if (streamOkDownAt.value == null) {
                            streamOkDownAt.value = System.currentTimeMillis()
                            streamLongPressTriggered.value = false
                            streamSuppressClickAfterLongPress.value = false
                            startStreamLongPressTimer()
                        }
                        return true
                    }
                    if (event.type == KeyEventType.KeyUp) {
                        // The release always stops the timer, so a short press never reaches the
                        // long-press callback.
                        cancelStreamLongPressTimer()
                        // Captured before the reset below, because the reset would otherwise hide
                        // that the long press already fired.
                        val shouldSuppressClick = streamLongPressTriggered.value || streamSuppressClickAfterLongPress.value
                        streamOkDownAt.value = null
                        streamLongPressTriggered.value = false
                        if (!shouldSuppressClick) {
                            okStream?.let { onPlay(it) }
                        } else {
                            // After a long press, no play happens; the suppress flag is handed to
                            // `SuppressedClickTask` rather than cleared here.
                            scope.launch(
                                block = SuppressedClickTask(
                                    streamSuppressClickAfterLongPress = streamSuppressClickAfterLongPress,
                                )
                            )
                        }
                    }
                    return true
                }
                // Like Left, the action runs on KeyUp only and the KeyDown is consumed, so the
                // focused row receives a single call per press.
                if (key == Key.DirectionRight && !showCategories && onStreamRight != null) {
                    if (event.type == KeyEventType.KeyUp) {
                        okStream?.let(onStreamRight)
                    }
                    return true
                }
            }

            // Any other key is not handled here.
            if (key != Key.DirectionDown && key != Key.DirectionUp) return false
            // Every Up/Down event is logged with its direction (+1 down, -1 up), type and native
            // repeat count.
            logTvScrollMs(
                event = "key_event",
                title = title,
                streams = streams,
                streamListState = streamListState,
                focusedItemIndex = focusedItemIndex.value,
                selectedStreamId = selectedStreamId,
                direction = if (key == Key.DirectionDown) 1 else -1,
                key = key.toString(),
                eventType = event.type.toString(),
                repeatCount = event.nativeKeyEvent.repeatCount,
            )
            if (useSingleScrollMotor) {
                if (event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp) {
                    val direction = if (key == Key.DirectionDown) 1 else -1
                    // Only a negative index triggers the fallback; a value above
                    // `streams.lastIndex` is kept as it is.
                    val current = focusedItemIndex.value.takeIf { it >= 0 }
                        ?: initialStreamIndex.coerceAtLeast(0)

                    // Relâchement physique : mémorisé pour la détection du maintien.
                    if (event.type == KeyEventType.KeyUp) {
                        // The release time is what later tells a genuine new press apart from a
                        // held key.
                        lastPhysicalKeyUpAtMs.value = System.currentTimeMillis()
                        return true
                    }
                    // Haut sur le premier élément : le focus sort de la liste.
                    if (direction == -1 && current <= 0) {
                        // With channel jump enabled, repeated or held Up presses stay at the top
                        // rather than jumping out; without it, any Up at the top goes to the
                        // search button.
                        if (tvRadioChannelJumpEnabled && !showCategories && streams.isNotEmpty()) {
                            // Seul un appui isolé (sans repeat ni boucle de maintien)
                            // déplace le focus vers le bouton de saut de chaîne.
                            if (event.nativeKeyEvent.repeatCount == 0 && !holdLoopRunning.value) {
                                runCatching { channelJumpButtonRequester.requestFocus() }
                            }
                        } else {
                            runCatching { searchButtonRequester.requestFocus() }
                        }
                        return true
                    }
                    val now = System.currentTimeMillis()
                    val repeatCount = event.nativeKeyEvent.repeatCount
                    lastKeyDownMs.value = now

                    // A reversal of direction stops the running loop and wipes the candidate
                    // sequence, so the new direction starts from a fresh press.
                    if (holdDirection.value != 0 && holdDirection.value != direction) {
                        holdScrollJob.value?.cancel()
                        holdScrollJob.value = null
                        holdLoopRunning.value = false
                        holdCandidateDirection.value = 0
                        holdCandidateFirstDownMs.value = 0L
                        holdCandidateDownCount.value = 0
                        holdSawNativeRepeat.value = false
                    }
                    // Même direction, dans les 1200 ms du premier appui, et sans
                    // relâchement physique récent (ou avec repeat natif).
                    val continuesCurrentSequence = holdCandidateDirection.value == direction &&
                        holdCandidateFirstDownMs.value != 0L &&
                        now - holdCandidateFirstDownMs.value <= 1200L &&
                        (
                            lastPhysicalKeyUpAtMs.value <= holdCandidateFirstDownMs.value ||
                                now - lastPhysicalKeyUpAtMs.value <= 260L ||
                                repeatCount != 0
                            )
                    // Example: sequence started at 1000 ms, last release at 800 ms, press at 1900
                    // ms, so the press continues the sequence and the count rises. A press at 2300
                    // ms exceeds 1200 ms and restarts the sequence with count 1.
                    if (continuesCurrentSequence) {
                        holdCandidateDownCount.value += 1
                        if (repeatCount > 0) holdSawNativeRepeat.value = true
                    } else {
                        // A loop job that is still waiting and has not entered scrolling belongs
                        // to the previous sequence, so it is cancelled and a fresh one can be
                        // started below for this press.
                        if (!holdLoopRunning.value && holdScrollJob.value?.isActive == true) {
                            holdScrollJob.value?.cancel()
                            holdScrollJob.value = null
                        }
                        holdCandidateDirection.value = direction
                        holdCandidateFirstDownMs.value = now
                        holdCandidateDownCount.value = 1
                        holdSawNativeRepeat.value = repeatCount > 0
                    }
                    // Recorded for both branches so the next event can detect a reversal.
                    holdDirection.value = direction

                    // The immediate one-row move is skipped while the hold loop drives scrolling
                    // and is throttled to one per 72 ms; a press 50 ms after the last move only
                    // feeds the hold detector.
                    if (!holdLoopRunning.value && now - lastImmediateMoveAtMs.value >= 72L) {
                        lastImmediateMoveAtMs.value = now
                        val currentFocusIndex = focusedItemIndex.value.takeIf { it >= 0 }
                            ?: initialStreamIndex.coerceAtLeast(0)
                        // Wrapping to the first row happens only on a fresh Down press at the last
                        // row; a repeated Down there yields `lastIndex + 1`, which is passed on
                        // unchanged.
                        val nextFocusIndex = if (direction == 1 && currentFocusIndex >= streams.lastIndex && event.nativeKeyEvent.repeatCount == 0) {
                            0
                        } else {
                            currentFocusIndex + direction
                        }
                        // The step job is not stored, so it is not cancelled by a reversal or a
                        // new sequence.
                        scope.launch(
                            block = HoldScrollStep(
                                nextFocusIndex = nextFocusIndex,
                                streams = streams,
                                title = title,
                                streamListState = streamListState,
                                selectedStreamId = selectedStreamId,
                                useSingleScrollMotor = useSingleScrollMotor,
                                thisBox = thisBox,
                                focusedItemIndex = focusedItemIndex,
                                pendingFocusSyncAfterHold = pendingFocusSyncAfterHold,
                                pendingHoldHoverStreamRef = pendingHoldHoverStreamRef,
                                deferredHoverJob = deferredHoverJob,
                                scope = scope,
                                latestOnHover = latestOnHover,
                                lastKeyDownMs = lastKeyDownMs,
                                streamFocusRequester = streamFocusRequester,
                                itemFocusRequesters = itemFocusRequesters,
                            )
                        )
                    }

                    // At most one hold loop is kept; it receives the sequence start time as read
                    // now, together with this press time.
                    if (holdScrollJob.value?.isActive != true) {
                        val firstDownMs = holdCandidateFirstDownMs.value
                        holdScrollJob.value = scope.launch(
                            block = HoldScrollLoop(
                                candidateDownMs = firstDownMs,
                                lastKeyDownMs = lastKeyDownMs,
                                firstObservedDownMs = now,
                                streams = streams,
                                initialStreamIndex = initialStreamIndex,
                                perfProfile = perfProfile,
                                holdCandidateFirstDownMs = holdCandidateFirstDownMs,
                                holdScrollJob = holdScrollJob,
                                lastPhysicalKeyUpAtMs = lastPhysicalKeyUpAtMs,
                                holdSawNativeRepeat = holdSawNativeRepeat,
                                holdCandidateDownCount = holdCandidateDownCount,
                                holdLoopRunning = holdLoopRunning,
                                focusedItemIndex = focusedItemIndex,
                                holdDirection = holdDirection,
                                title = title,
                                streamListState = streamListState,
                                selectedStreamId = selectedStreamId,
                                useSingleScrollMotor = useSingleScrollMotor,
                                thisBox = thisBox,
                                pendingFocusSyncAfterHold = pendingFocusSyncAfterHold,
                                pendingHoldHoverStreamRef = pendingHoldHoverStreamRef,
                                deferredHoverJob = deferredHoverJob,
                                scope = scope,
                                latestOnHover = latestOnHover,
                                streamFocusRequester = streamFocusRequester,
                                itemFocusRequesters = itemFocusRequesters,
                            )
                        )
                    }
                    // Up/Down KeyDown events are always consumed in this mode, so default focus
                    // traversal never competes with the handler's own moves.
                    return true
                }
                // Other event types for Up/Down are consumed too.
                return true
            }
            // Without the single motor, releases and other event types pass through to default
            // handling.
            if (event.type == KeyEventType.KeyUp) return false
            if (event.type != KeyEventType.KeyDown) return false
            val now = System.currentTimeMillis()
            lastKeyDownMs.value = now
            val direction = if (key == Key.DirectionDown) 1 else -1
            // While the loop is already scrolling in this direction, repeats are consumed so
            // default traversal does not add extra moves.
            if (holdLoopRunning.value && holdDirection.value == direction) return true
            val holdJob = holdScrollJob.value
            // A new loop starts only when none is active, with the direction recorded first and
            // the press time stored in `startedAt`.
            if (holdJob?.isActive != true) {
                holdDirection.value = direction
                val startedAt = lastKeyDownMs.value
                holdScrollJob.value = scope.launch(
                    block = KeyDownScrollLoop(
                        startedAt = startedAt,
                        lastKeyDownMs = lastKeyDownMs,
                        streams = streams,
                        streamListState = streamListState,
                        perfPrefs = perfPrefs,
                        perfProfile = perfProfile,
                        holdLoopRunning = holdLoopRunning,
                        focusedItemIndex = focusedItemIndex,
                        holdDirection = holdDirection,
                        itemFocusRequesters = itemFocusRequesters,
                        holdScrollJob = holdScrollJob,
                    )
                )
            }
            // Even after launching the loop, KeyDown is left unconsumed, so default focus handling
            // still moves one row for this press.
            return false
    }
}
