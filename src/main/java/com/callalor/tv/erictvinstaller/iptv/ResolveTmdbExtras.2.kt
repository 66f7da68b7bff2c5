package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

/** Délègue la résolution TMDb au coordinateur partagé. */
internal suspend fun resolveTmdbExtras(
    context: Context,
    seriesId: Int,
    details: XtreamSeriesDetails,
    primaryTitle: String?,
    fallbackTitle: String?,
    searchYear: String?
): SharedTmdbExtrasResolution = resolveSharedTvTmdbExtras(
    context,
    seriesId,
    details.info.tmdbId?.takeIf { it > 0 },
    details.info.imdbId,
    primaryTitle,
    fallbackTitle,
    searchYear
)
