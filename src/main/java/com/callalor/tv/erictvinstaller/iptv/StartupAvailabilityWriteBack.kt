/*
 * Merges one checked variant into a TMDB cache entry, keeping at most six variants. The checked
 * stream replaces any variant with the same streamId and goes first when compatible, last when
 * contradicted. An unchanged result returns the same current entry. Otherwise a new entry keeps
 * the old timestamp and aliases, or uses nowMs when there was no current entry.
 */
package com.callalor.tv.erictvinstaller.iptv

// Applique le verdict d'identité d'une variante au cache TMDB de la révision
// de catalogue courante.
internal fun startupApplyVariantIdentity(
    existing: TmdbCachedEntry?,
    checked: TmdbCachedVariant,
    verdict: StartupWorkIdentityVerdict,
    catalogRevision: Long,
    nowMs: Long
): TmdbCachedEntry? {
    // Verdict non vérifié, révision invalide, ou contradiction sans aucune
    // preuve d'identité : le cache reste inchangé.
    if (
        verdict == StartupWorkIdentityVerdict.UNVERIFIED ||
        catalogRevision <= 0L ||
        (
            verdict == StartupWorkIdentityVerdict.CONTRADICTED &&
            (checked.confirmedTmdbId == null || checked.confirmedTmdbId <= 0) &&
            checked.confirmedYear == null &&
            checked.year == null
        )
    ) return existing
    // An entry that startupPreviewCacheKnown rejects is treated as absent, so none of its
    // variants, aliases or timestamp carry over.
    val currentEntry = existing?.takeIf { startupPreviewCacheKnown(nowMs, it, catalogRevision) }
    val current = (currentEntry?.variants ?: emptyList())
        .filterNot { it.streamId == checked.streamId }
    val merged = when (verdict) {
        // For example, current [A, B, C, D, E, F] plus a compatible X gives [X, A, B, C, D, E],
        // dropping F. A contradicted X is dropped itself.
        StartupWorkIdentityVerdict.COMPATIBLE -> (listOf(checked) + current).take(6)
        StartupWorkIdentityVerdict.CONTRADICTED -> (current + checked).take(6)
        StartupWorkIdentityVerdict.UNVERIFIED -> return existing
    }
    val pageComplete = currentEntry != null &&
        currentEntry.titleLookupComplete &&
        (listOf(checked) + current).size <= 6
    // The lookup stays complete only if it already was, the page still fits six variants, and the
    // old entry held this stream with the same name and year.
    val titleLookupComplete = pageComplete &&
        currentEntry.variants.any {
            it.streamId == checked.streamId &&
                it.displayName == checked.displayName &&
                it.year == checked.year
        }
    return if (currentEntry?.variants == merged && currentEntry.titleLookupComplete == titleLookupComplete) {
        currentEntry
    } else {
        TmdbCachedEntry(
            updatedAtMs = currentEntry?.updatedAtMs ?: nowMs,
            variants = merged,
            catalogRevision = catalogRevision,
            titleAliases = currentEntry?.titleAliases ?: emptyList(),
            titleLookupComplete = titleLookupComplete
        )
    }
}
