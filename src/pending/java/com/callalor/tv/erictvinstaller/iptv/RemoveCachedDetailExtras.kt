/*
 * Removes the given cached extras entry under cacheKey, returning a failed Result instead of
 * throwing on error.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

private suspend fun removeCachedDetailExtras(
    context: Context,
    cacheKey: String,
    cachedRaw: DetailExtrasCache.CachedDetailExtras,
): Result<Unit> {
    return runCatching {
        DetailExtrasCache.getInstance(context).remove(cacheKey, cachedRaw)
    }
}
