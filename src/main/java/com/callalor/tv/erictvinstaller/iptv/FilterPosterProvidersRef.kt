/*
 * Wraps a poster-filter callback as a function object; each invoke passes callback, entry and
 * platform to filterPosterProvidersForPlatform.
 */
package com.callalor.tv.erictvinstaller.iptv

private class FilterPosterProvidersRef(
    private val filterPosterProvidersForPlatformCallback: (PosterEntry, String) -> PosterEntry?
) : (PosterEntry, String) -> PosterEntry? {
    override fun invoke(entry: PosterEntry, platform: String): PosterEntry? =
        filterPosterProvidersForPlatform(filterPosterProvidersForPlatformCallback, entry, platform)
}
