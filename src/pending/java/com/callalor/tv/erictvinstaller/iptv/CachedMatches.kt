/*
 * Turns cached variants into matches for the pending open by loading their rows and filtering them
 * through startupOfficialRowsToMatches with the pending titles, year hint and TMDB id.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamMatchRow
import kotlin.jvm.internal.Ref

internal suspend fun cachedMatches(
    pending: Ref.ObjectRef<PendingTmdbOpen>,
    catalogDao: IptvDao,
    variants: List<TmdbCachedVariant>,
    yearHint: Int?,
): List<CatalogTitleIndex.Match>? = run {
                    // Movies read VOD rows, and every other type reads SERIES rows.
                    val type = if (pending.element.type == StartupPosterType.MOVIE) "VOD" else "SERIES"
                    // Duplicate stream ids are collapsed before the query.
                    val rows = catalogDao.getStreamsByIds(type, variants.map { it.streamId }.distinct())
                        .map { StreamMatchRow(it.id, it.name, it.icon, it.containerExtension, it.year, it.tmdbId) }
                    // An empty result becomes null.
                    startupOfficialRowsToMatches(rows, pending.element.titleCandidates, yearHint, tmdbId = pending.element.tmdbId).ifEmpty { null }
}
