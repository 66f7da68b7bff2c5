/*
 * Suspends 80 ms, then loads streams for the request's content type and the selected category
 * index.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.delay

internal suspend fun loadStreamsAfterDelay(
    loadStreamsFor: suspend (ContentType, Int) -> Unit,
    activeRequest: StreamManageRequest,
    selectedCatIndex: Int
) {
    delay(80)
    loadStreamsFor(activeRequest.contentType, selectedCatIndex)
}
