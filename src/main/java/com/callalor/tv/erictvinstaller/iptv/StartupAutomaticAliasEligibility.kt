/*
 * Decides whether an automatic alias lookup should run for one work. It returns false for a
 * non-positive id or revision, and true when the preview cache check fails, the entry is absent,
 * or no cached variant confirms the work against the current official titles.
 */
package com.callalor.tv.erictvinstaller.iptv

internal fun startupAutomaticAliasLookupNeeded(
    expectedId: Int,
    expectedYear: Int?,
    baseTitles: List<String>,
    entry: TmdbCachedEntry?,
    revision: Long,
    nowMs: Long,
): Boolean {
    if (expectedId <= 0 || revision <= 0L) return false
    if (!startupPreviewCacheKnown(nowMs, entry, revision)) return true

    entry ?: return true
    // A completed title lookup is final, so no further request is needed.
    if (entry.titleLookupComplete) return false

    val currentBaseTitles = startupOfficialTitleCandidates(baseTitles, entry, revision, nowMs)
    val variants = entry.variants
    // Without cached variants nothing can confirm the work, so a lookup is still needed.
    if (variants.isEmpty()) return true

    return variants.none { variant ->
        startupCachedVariantConfirmsWork(
            expectedId = expectedId,
            expectedYear = expectedYear,
            baseTitleCandidates = currentBaseTitles,
            variant = variant,
        )
    }
}
