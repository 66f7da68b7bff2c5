/*
 * Waits 120 ms and then starts a live preview of the held stream through the parental-guard
 * callback. If the coroutine is cancelled during the wait, the preview never starts.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedLivePreviewTask(
    private val startLivePreviewWithParentalGuard: (XtreamStream) -> Unit,
    private val stream: XtreamStream,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(120L)
        startLivePreviewWithParentalGuard(stream)
    }
}
