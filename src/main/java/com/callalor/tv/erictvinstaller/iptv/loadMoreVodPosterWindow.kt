/*
 * Forwards a request for more VOD posters to the shared loadMorePosterWindow helper, with the
 * content type fixed to VOD.
 */
package com.callalor.tv.erictvinstaller.iptv

suspend fun loadMoreVodPosterWindow(
    vodSortMode: MediaPosterSortMode,
    loadMorePosterWindowCallback: suspend (ContentType, MediaPosterSortMode) -> Unit,
) {
    loadMorePosterWindow(
        loadMorePosterWindowCallback = loadMorePosterWindowCallback,
        type = ContentType.VOD,
        sortMode = vodSortMode,
    )
}
