/*
 * Refreshes one platform group by passing the content type and group key unchanged to
 * state.refreshWholePlatformGroup.
 */
package com.callalor.tv.erictvinstaller.iptv

private class RefreshWholePlatformGroupAction(
    private val state: AppRootRenderLayerHostState
) : suspend (ContentType, String) -> Unit {
    override suspend fun invoke(type: ContentType, groupKey: String) =
        state.refreshWholePlatformGroup(type, groupKey)
}
