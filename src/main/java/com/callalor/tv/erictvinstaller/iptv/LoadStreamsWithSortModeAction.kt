/*
 * Works like the ORIGIN loader, except that the caller chooses the sort mode, which is passed
 * unchanged to state.loadStreamsFor.
 */
package com.callalor.tv.erictvinstaller.iptv

private class LoadStreamsWithSortModeAction(
    private val state: AppRootRenderLayerHostState
) : suspend (ContentType, Int, MediaPosterSortMode) -> Unit {
    override suspend fun invoke(
        type: ContentType,
        categoryId: Int,
        mode: MediaPosterSortMode
    ) = state.loadStreamsFor(type, categoryId, mode)
}
