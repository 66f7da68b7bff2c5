/*
 * Suspend function object that forwards the type and the nullable category id to
 * state.showXtreamFromCache and returns the XtreamCategory it gives.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ShowXtreamCategoryAction(
    private val state: AppRootRenderLayerHostState
) : suspend (ContentType, Int?) -> XtreamCategory {
    override suspend fun invoke(type: ContentType, categoryId: Int?): XtreamCategory =
        state.showXtreamFromCache(type, categoryId)
}
