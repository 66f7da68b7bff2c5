/*
 * Holds back a hover callback until D-pad scrolling settles. After a 350 ms pause it polls every
 * 80 ms, then calls whichever hover callback is current, if there is one.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Micro-pauses pendant un appui D-pad continu. */
internal suspend fun CoroutineScope.dispatchStreamHover(
    lastKeyDownMs: MutableState<Long>,
    streamListState: androidx.compose.foundation.lazy.LazyListState,
    stream: XtreamStream,
    latestOnHover: State<((XtreamStream) -> Unit)?>
) {
    delay(350)
    while (isActive) {
        // A key pressed down 300 ms ago still counts as repeating, and at 460 ms it no longer
        // does.
        val activeDpadRepeat = System.currentTimeMillis() - lastKeyDownMs.value < 460L
        if (!streamListState.isScrollInProgress && !activeDpadRepeat) {
            break
        }
        delay(80)
    }
    latestOnHover.value?.invoke(stream)
}
