package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

/** Retire du cache une fiche gardée qui n'est plus à jour ; l'échec éventuel est capturé. */
internal suspend fun removeCachedDetailExtras(
    context: Context,
    cacheKey: String,
    extras: DetailExtrasCache.CachedDetailExtras
): Result<Unit> = runCatching {
    // Any exception here becomes a failed Result instead of reaching the caller.
    DetailExtrasCache.getInstance(context).remove(cacheKey, extras)
}
