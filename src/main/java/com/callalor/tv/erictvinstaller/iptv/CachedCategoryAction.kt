/*
 * Adapts AppRootXtreamBrowserLoaderActions.showFromCache into a suspend function value, passing
 * type and optional start index through and returning its nullable category.
 */
package com.callalor.tv.erictvinstaller.iptv

private class CachedCategoryAction(
    private val actions: AppRootXtreamBrowserLoaderActions,
) : suspend (ContentType, Int?) -> XtreamCategory? {
    override suspend fun invoke(
        type: ContentType,
        startIndex: Int?,
    ): XtreamCategory? {
        return actions.showFromCache(type, startIndex)
    }
}
