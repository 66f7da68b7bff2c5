/*
 * Adapts loadStreamsFor into a suspend function value of content type, category index and poster
 * sort mode, forwarding all three unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

private class StreamsLoadAction(
    private val actions: AppRootXtreamBrowserLoaderActions,
) : suspend (ContentType, Int, MediaPosterSortMode) -> Unit {
    override suspend fun invoke(
        type: ContentType,
        categoryIndex: Int,
        mediaSortMode: MediaPosterSortMode,
    ) {
        actions.loadStreamsFor(type, categoryIndex, mediaSortMode)
    }
}
