/*
 * Loads the streams for category index idx by calling the supplied loader with ContentType.LIVE.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun loadLiveStreamsForCategory(
    loadStreamsFor: suspend (ContentType, Int) -> Unit,
    idx: Int,
) = loadStreamsFor(ContentType.LIVE, idx)
