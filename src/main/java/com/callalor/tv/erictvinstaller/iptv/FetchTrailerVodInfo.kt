/*
 * Fetches VOD details for trailer use via the shared request cache, under its own tag with short
 * retries allowed; errors other than cancellation yield null.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.CancellationException

private suspend fun fetchTrailerVodInfo(vodId: Int, api: XtreamApi): XtreamVodInfo? {
    return try {
        XtreamDetailsRequestCache.getOrFetchVod(
            vodId = vodId,
            api = api,
            tag = "movie_detail_trailer_cache",
            allowShortRetry = true,
        ).second
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        null
    }
}
