/*
 * Fetches a movie's VOD details via the shared request cache; failures become null, but
 * cancellation does not.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.CancellationException

internal suspend fun fetchDetailVodInfo(
    vodId: Int,
    api: XtreamApi,
): XtreamVodInfo? {
    return try {
        XtreamDetailsRequestCache.getOrFetchVod(
            vodId = vodId,
            api = api,
            tag = "movie_detail",
        ).second
    } catch (ce: CancellationException) {
        // Rethrown so the coroutine's cancellation still propagates.
        throw ce
    } catch (e: Exception) {
        null
    }
}
