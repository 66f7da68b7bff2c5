/*
 * Suspend lambda that forwards a nullable category id to liveCategoryNameFromCatalog and returns
 * the name it gives, which may be null.
 */
package com.callalor.tv.erictvinstaller.iptv

private class LiveCategoryNameAction(
    private val state: AppRootRenderLayerHostState
) : suspend (Int?) -> String? {
    override suspend fun invoke(categoryId: Int?): String? =
        state.liveInfoActions.liveCategoryNameFromCatalog(categoryId)
}
