/*
 * Loads the active stream rows tagged with the pending TMDB id and turns them into title-index
 * matches ordered by stream id.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlin.jvm.internal.Ref

internal suspend fun providerWorkMatches(
    catalogDao: IptvDao,
    contentType: ContentType,
    pending: Ref.ObjectRef<PendingTmdbOpen>,
): List<CatalogTitleIndex.Match> = run {
    // Sorting by id gives a stable order whatever order the DAO returns.
    catalogDao.getActiveStreamMatchRowsByProviderTmdbId(contentType.name, pending.element.tmdbId, 96)
        .sortedBy { it.id }
        .map { row ->
            CatalogTitleIndex.Match(
                row.id, row.name, row.icon, row.containerExtension,
                TitleNormalizer.parseYear(row.year) ?: TitleNormalizer.normalize(row.name).year,
                row.tmdbId,
            )
        }
}
