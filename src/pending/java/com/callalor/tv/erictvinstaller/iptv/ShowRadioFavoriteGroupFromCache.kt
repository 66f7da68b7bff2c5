/*
 * Shows radio favorites from cache by opening the cached Xtream browser for RADIO with the
 * preferred category.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun showRadioFavoriteGroupFromCache(
    preferredCategoryId: Int?,
    actions: AppRootXtreamBrowserLoaderActions
) {
    showXtreamFromCache(actions, ContentType.RADIO, preferredCategoryId)
}
