/*
 * Data holder pairing an optional cached TMDB entry with fresh and needed flags.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class StartupAliasEligibility(
    val entry: TmdbCachedEntry?,
    val fresh: Boolean,
    val needed: Boolean,
)
