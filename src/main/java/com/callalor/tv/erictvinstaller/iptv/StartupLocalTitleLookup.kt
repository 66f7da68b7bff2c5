package com.callalor.tv.erictvinstaller.iptv

/** Variants found locally for a title, and whether the lookup was complete. */
internal data class StartupLocalTitleLookup(
    val variants: List<TmdbCachedVariant>,
    val complete: Boolean
)
