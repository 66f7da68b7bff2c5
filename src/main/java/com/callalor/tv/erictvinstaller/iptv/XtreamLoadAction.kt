/*
 * Adapts loadXtream into a suspend function value that takes only the content type.
 */
package com.callalor.tv.erictvinstaller.iptv

private class XtreamLoadAction(
    private val actions: AppRootXtreamBrowserLoaderActions,
) : suspend (ContentType) -> Unit {
    override suspend fun invoke(type: ContentType) {
        actions.loadXtream(type)
    }
}
