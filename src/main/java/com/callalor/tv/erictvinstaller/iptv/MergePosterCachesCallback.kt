package com.callalor.tv.erictvinstaller.iptv

/**
 * Adaptateur de callback pour [AppRootVodSectionHost].
 *
 * Expose le callback fourni comme une méthode `invoke` conforme à la signature attendue,
 * sans modifier la logique appelant ni sa destination.
 */
internal class MergePosterCachesCallback(
    private val mergePosterCachesCallback: (PosterEntry, VodInfoCache.CachedInfo?, CatalogArtworkCache.CachedArtwork?) -> PosterEntry,
) : (PosterEntry, VodInfoCache.CachedInfo?, CatalogArtworkCache.CachedArtwork?) -> PosterEntry {

    /**
     * Either cache argument may be null and is passed through as is, so the wrapped callback must
     * handle a missing entry.
     */
    override operator fun invoke(
        p1: PosterEntry,
        p2: VodInfoCache.CachedInfo?,
        p3: CatalogArtworkCache.CachedArtwork?,
    ): PosterEntry =
        mergePosterCachesCallback(p1, p2, p3)
}
