/*
 * Overlay-side suspend function object that gets an XtreamCategory from state.showXtreamFromCache,
 * passing the type and the nullable category id.
 */
package com.callalor.tv.erictvinstaller.iptv

private class OverlayShowXtreamCategoryAction(
    private val state: AppRootRenderLayerHostState
) : suspend (ContentType, Int?) -> XtreamCategory {
    override suspend fun invoke(type: ContentType, categoryId: Int?): XtreamCategory =
        state.showXtreamFromCache(type, categoryId)
}
