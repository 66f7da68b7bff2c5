/*
 * Decides whether any row behind the pre-alias matches is an exact, current match for the pending
 * TMDB open. It loads those rows in one DAO call and returns true as soon as one row passes every
 * check, or false if none does.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.State
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlin.jvm.internal.Ref

internal suspend fun exactCurrentLocalYear(
    catalogDao: IptvDao,
    contentType: ContentType,
    preAliasMatches: List<CatalogTitleIndex.Match>,
    pending: Ref.ObjectRef<PendingTmdbOpen>,
    initialTitles: List<String>,
    yearHint: Int?,
    visibilityState: ContentVisibilityState,
    lastSyncForType: Long,
    latestMovieAvailCache: State<Map<Int, TmdbCachedEntry>>,
    latestSeriesAvailCache: State<Map<Int, TmdbCachedEntry>>,
): Boolean = run {
                    catalogDao.getStreamsByIds(contentType.name, preAliasMatches.map { it.id }).any { row ->
                        ProviderWorkIdentityRule.mayBe(row.tmdbId, pending.element.tmdbId) && run {
                            val norm = TitleNormalizer.normalize(row.name)
                            // The stored year field wins, and the year taken from the normalized
                            // name is only a fallback.
                            val rowYear = TitleNormalizer.parseYear(row.year) ?: norm.year
                            val rowMatch = CatalogTitleIndex.Match(row.id, row.name, row.icon, row.containerExtension, rowYear, row.tmdbId?.takeIf { it > 0 })
                            // The cache is chosen by the pending type and keyed by the pending
                            // tmdbId, and it is read fresh for each row.
                            val cachedEntry = if (pending.element.type == StartupPosterType.MOVIE) latestMovieAvailCache.value[pending.element.tmdbId] else latestSeriesAvailCache.value[pending.element.tmdbId]
                            // Every condition must hold. A null yearHint only equals a null row
                            // year, so hint 2019 with row year 2020 gives false.
                            row.isActive &&
                                startupOfficialTitleMatches(row.name, initialTitles) &&
                                rowYear == yearHint &&
                                ContentVisibilityFilter.isVisible(visibilityState, row) &&
                                startupChosenVariantConflict(
                                    pending.element.tmdbId,
                                    rowMatch,
                                    cachedEntry,
                                    lastSyncForType, System.currentTimeMillis(),
                                ) == null
                        }
                    }
}
