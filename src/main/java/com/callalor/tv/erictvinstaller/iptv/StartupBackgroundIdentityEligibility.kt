/*
 * Pairs a work item with an optional cached entry and two flags.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class StartupBackgroundIdentityEligibility(
    val work: StartupBackgroundIdentityWork,
    val entry: TmdbCachedEntry?,
    val fresh: Boolean,
    val needed: Boolean
)
