/*
 * Suspend function object that calls state.syncConfigActions.clearVodSeriesCache and returns its
 * String unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ClearVodSeriesCacheAction(
    private val state: AppRootRenderLayerHostState
) : suspend () -> String {
    override suspend fun invoke(): String = state.syncConfigActions.clearVodSeriesCache()
}
