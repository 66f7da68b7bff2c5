/*
 * Suspend function object that runs state.loadXtream for the given content type and returns Unit.
 */
package com.callalor.tv.erictvinstaller.iptv

private class LoadXtreamAction(
    private val state: AppRootRenderLayerHostState
) : suspend (ContentType) -> Unit {
    override suspend fun invoke(type: ContentType) = state.loadXtream(type)
}
