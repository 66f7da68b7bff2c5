/*
 * Turns numeric remote key releases into channel choices and works as a key-event callback. While
 * the jump pad is visible, digits go into the pad's value. Otherwise, outside the category view,
 * they build a number that `commitChannelNumber` plays after a short pause, or that is rejected
 * with a temporary error if it exceeds the stream count. The buffer, the last-digit time and the
 * pending jobs live in states the caller owns, so each call sees what earlier calls left.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ChannelDigitKeyHandler(
    private val tvNumericNavigationEnabled: Boolean,
    private val showCategories: Boolean,
    private val streams: List<XtreamStream>,
    private val scope: CoroutineScope,
    private val numberedItemLabel: String,
    private val channelJumpPadVisibleState: MutableState<Boolean>,
    private val channelJumpValueState: MutableState<String>,
    private val channelJumpErrorState: MutableState<String?>,
    private val lastChannelDigitAtMsState: MutableState<Long>,
    private val channelNumberBufferState: MutableState<String>,
    private val channelNumberErrorMsgState: MutableState<String?>,
    private val channelNumberErrorJobState: MutableState<Job?>,
    private val channelNumberCommitJobState: MutableState<Job?>,
    private val onPlay: (XtreamStream) -> Unit,
    private val focusedItemIndexState: MutableState<Int>,
    private val latestOnHoverState: State<(XtreamStream) -> Unit>,
    private val streamListState: LazyListState,
    private val streamFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key releases count, so each press is handled once; returning false leaves the event
        // to other handlers.
        if (!tvNumericNavigationEnabled || keyEvent.type != KeyEventType.KeyUp) return false
        val digit = extractRemoteDigit(keyEvent) ?: return false

        if (channelJumpPadVisibleState.value) {
            // The pad holds at most four digits; any further digits are still consumed but
            // dropped.
            if (channelJumpValueState.value.length < 4) {
                channelJumpValueState.value = channelJumpValueState.value + digit.toString()
                channelJumpErrorState.value = null
            }
            return true
        }

        if (showCategories) return false

        // Digits typed within 1.2s of each other build up a multi-digit channel number.
        val now = SystemClock.uptimeMillis()
        // For example, 1 then 2 pressed 800 ms apart gives "12", while 2 pressed 1,500 ms after 1
        // gives "2".
        val nextBuffer = if (now - lastChannelDigitAtMsState.value <= 1_200L) {
            channelNumberBufferState.value + digit.toString()
        } else {
            digit.toString()
        }
        val requested = nextBuffer.toIntOrNull()
        // The timestamp advances even for a rejected or zero value; zero matches neither branch
        // below and leaves the buffer and messages unchanged.
        lastChannelDigitAtMsState.value = now

        // With 250 streams, "25" is accepted, and a following "3" makes "253", which takes the
        // error branch instead.
        if (requested != null && requested in 1..streams.size) {
            channelNumberBufferState.value = nextBuffer
            channelNumberErrorMsgState.value = null
            channelNumberErrorJobState.value?.cancel()
            // Cancelling the pending commit restarts the 1,050 ms wait on each digit, so only the
            // number standing after the last digit is committed.
            channelNumberCommitJobState.value?.cancel()
            val commitJob = scope.launch {
                delay(1_050L)
                // The buffer is read when the timer fires and cleared afterwards, so the next
                // digit starts a new number.
                commitChannelNumber(
                    streams = streams,
                    onPlay = onPlay,
                    scope = scope,
                    focusedItemIndexState = focusedItemIndexState,
                    latestOnHoverState = latestOnHoverState,
                    streamListState = streamListState,
                    streamFocusRequester = streamFocusRequester,
                    enteredNumber = channelNumberBufferState.value,
                )
                channelNumberBufferState.value = ""
            }
            channelNumberCommitJobState.value = commitJob
        } else if (requested != null && requested > streams.size) {
            channelNumberBufferState.value = ""
            channelNumberCommitJobState.value?.cancel()
            channelNumberErrorMsgState.value = "$numberedItemLabel $requested inexistante"
            // A newer error cancels the older timer, so that timer cannot erase the new message
            // before its 1.5 s are up.
            channelNumberErrorJobState.value?.cancel()
            val errorJob = scope.launch {
                delay(1_500L)
                channelNumberErrorMsgState.value = null
            }
            channelNumberErrorJobState.value = errorJob
        }
        return true
    }
}
