/*
 * Merges base titles with cached aliases, using the aliases only if the entry passes
 * startupPreviewCacheKnown. It then trims them, drops blank or over-200-char titles, removes
 * duplicates by normalized key and keeps the first 26.
 */
package com.callalor.tv.erictvinstaller.iptv

internal fun startupOfficialTitleCandidates(
    base: List<String>,
    entry: TmdbCachedEntry?,
    revision: Long,
    nowMs: Long
): List<String> {
    val officialAliases = entry
        ?.takeIf { startupPreviewCacheKnown(nowMs, it, revision) }
        ?.titleAliases
        .orEmpty()
    return (base + officialAliases)
        .map { it.trim() }
        .filter { it.isNotBlank() && it.length <= 200 }
        .distinctBy { TitleNormalizer.normalize(it).key }
        .take(26)
}
