/*
 * Loads streams for a content type and category through state.loadStreamsFor, always with the sort
 * mode fixed to MediaPosterSortMode.ORIGIN.
 */
package com.callalor.tv.erictvinstaller.iptv

private class LoadStreamsOriginAction(
    private val state: AppRootRenderLayerHostState
) : suspend (ContentType, Int) -> Unit {
    override suspend fun invoke(type: ContentType, categoryId: Int) =
        state.loadStreamsFor(type, categoryId, MediaPosterSortMode.ORIGIN)
}
