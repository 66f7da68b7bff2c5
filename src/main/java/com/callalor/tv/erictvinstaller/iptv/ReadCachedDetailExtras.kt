/*
 * Returns the detail extras cached under cacheKey, or null when the cache holds none.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

private suspend fun readCachedDetailExtras(
    context: Context,
    cacheKey: String,
): DetailExtrasCache.CachedDetailExtras? {
    return DetailExtrasCache.getInstance(context).get(cacheKey)
}
