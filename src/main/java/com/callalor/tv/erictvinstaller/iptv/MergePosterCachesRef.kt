/*
 * Wraps a three-argument merge callback as a function object with the callback's own type, so it
 * can stand where that function is expected.
 */
package com.callalor.tv.erictvinstaller.iptv

private class MergePosterCachesRef(
    private val mergePosterCachesCallback: (
        PosterEntry,
        VodInfoCache.CachedInfo?,
        CatalogArtworkCache.CachedArtwork?
    ) -> PosterEntry
) : (
    PosterEntry,
    VodInfoCache.CachedInfo?,
    CatalogArtworkCache.CachedArtwork?
) -> PosterEntry {
    /**
     * Null info or artwork is passed unchanged, with the callback, to mergePosterCaches.
     */
    override fun invoke(
        entry: PosterEntry,
        info: VodInfoCache.CachedInfo?,
        artwork: CatalogArtworkCache.CachedArtwork?
    ): PosterEntry = mergePosterCaches(mergePosterCachesCallback, entry, info, artwork)
}
