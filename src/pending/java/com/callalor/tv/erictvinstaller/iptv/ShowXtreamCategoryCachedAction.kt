/*
 * Cached-category suspend function object that gets its XtreamCategory through
 * state.showXtreamFromCache with the type and nullable id passed unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ShowXtreamCategoryCachedAction(
    private val state: AppRootRenderLayerHostState
) : suspend (ContentType, Int?) -> XtreamCategory {
    override suspend fun invoke(type: ContentType, categoryId: Int?): XtreamCategory =
        state.showXtreamFromCache(type, categoryId)
}
