/*
 * Snapshot of paging through startup candidates for one title generation, covering the cursor, the
 * window of variants, retry timing and alias fetch state. aliasesFetchedAtMs defaults to
 * startedAtMs, and earlierContradicted defaults to true.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class StartupCandidatePageProgress(
    val generation: Long,
    val titles: List<String>,
    val aliasesComplete: Boolean,
    val startedAtMs: Long,
    val cursor: StartupCandidatePageCursor = StartupCandidatePageCursor(),
    val recentIds: List<Int> = emptyList(),
    val window: List<TmdbCachedVariant> = emptyList(),
    val windowOpenedAtMs: Long = 0L,
    val earlierContradicted: Boolean = true,
    val exhausted: Boolean = false,
    val retryAtMs: Long = 0L,
    val officialAliases: List<String> = emptyList(),
    val aliasesFetchedAtMs: Long = startedAtMs,
    val refreshAliasesOnRetry: Boolean = false
)
