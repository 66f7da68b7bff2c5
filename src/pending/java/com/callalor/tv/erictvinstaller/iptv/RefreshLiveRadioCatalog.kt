/*
 * Delegates the live radio catalog refresh to the special-category refresh helper, passing the
 * actions through unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun refreshLiveRadioCatalog(actions: AppRootLiveRadioCatalogActions) {
    refreshCurrentLiveSpecialCategoryIfNeeded(actions)
}
