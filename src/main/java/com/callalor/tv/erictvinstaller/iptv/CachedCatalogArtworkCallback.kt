package com.callalor.tv.erictvinstaller.iptv

/**
 * Adaptateur de callback pour [AppRootVodSectionHost].
 *
 * Expose le callback fourni comme une méthode `invoke` conforme à la signature attendue,
 * sans modifier la logique appelant ni sa destination.
 */
internal class CachedCatalogArtworkCallback(
    private val cachedCatalogArtworkCallback: (ContentType, Int) -> CatalogArtworkCache.CachedArtwork,
) : (ContentType, Int) -> CatalogArtworkCache.CachedArtwork {

    /**
     * Forwards both arguments unchanged and in order. Any caching or lookup behaviour comes from
     * the wrapped callback.
     */
    override operator fun invoke(
        p1: ContentType,
        p2: Int,
    ): CatalogArtworkCache.CachedArtwork =
        cachedCatalogArtworkCallback(p1, p2)
}
