package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

/** Lit la fiche gardée en cache pour la clé donnée. */
internal suspend fun loadCachedDetailExtras(
    context: Context,
    cacheKey: String
): DetailExtrasCache.CachedDetailExtras? =
    DetailExtrasCache.getInstance(context).get(cacheKey)
