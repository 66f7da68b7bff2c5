/*
 * Re-reads each candidate match from the database and keeps only rows that are still visible
 * candidates for the pending open. startupCandidateDisposition classifies each fresh row. Rows
 * that are valid but hidden are dropped and set identityValidButHidden, so the caller can tell
 * them apart from plain misses. Rows no longer in the database are dropped.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlin.jvm.internal.Ref

internal suspend fun visibleMatches(
    matches: List<CatalogTitleIndex.Match>,
    catalogDao: IptvDao,
    contentType: ContentType,
    pending: Ref.ObjectRef<PendingTmdbOpen>,
    workKnownByNumber: Boolean,
    yearHint: Int?,
    visibilityState: ContentVisibilityState,
    identityValidButHidden: Ref.BooleanRef,
): List<CatalogTitleIndex.Match> = run {
            matches.mapNotNull { match ->
                catalogDao.getStreamById(contentType.name, match.id)?.let { row ->
                    val norm = TitleNormalizer.normalize(row.name)
                    val rowYear = TitleNormalizer.parseYear(row.year) ?: norm.year
                    val identityVerdict = ProviderWorkIdentityRule.compare(row.tmdbId, pending.element.tmdbId)
                    // When the work is known by its number, any row whose verdict is not SAME is
                    // dropped before classification.
                    if (workKnownByNumber && identityVerdict != ProviderWorkIdentityRule.Verdict.SAME) return@mapNotNull null
                    // The title set holds the row's own normalized key only when its name matches
                    // a title candidate, and is empty otherwise.
                    when (
                        startupCandidateDisposition(
                            row.isActive,
                            if (startupOfficialTitleMatches(row.name, pending.element.titleCandidates)) setOf(norm.key) else emptySet(),
                            norm.key,
                            yearHint,
                            rowYear,
                            ContentVisibilityFilter.isVisible(visibilityState, row),
                            identityVerdict,
                        )
                    ) {
                        StartupCandidateDisposition.STALE_OR_DIFFERENT -> null
                        // This function only ever sets the flag to true and never clears it.
                        StartupCandidateDisposition.HIDDEN -> { identityValidButHidden.element = true; null }
                        // Nonpositive provider tmdbIds are stored as null.
                        StartupCandidateDisposition.VISIBLE -> CatalogTitleIndex.Match(row.id, row.name, row.icon, row.containerExtension, rowYear, row.tmdbId?.takeIf { it > 0 })
                    }
                }
            }
}
