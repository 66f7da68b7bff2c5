/*
 * Wraps a (ContentType, Int) callback as a function object; each invoke hands the callback, type
 * and id to cachedCatalogArtwork.
 */
package com.callalor.tv.erictvinstaller.iptv

private class CachedArtworkRef(
    private val cachedCatalogArtworkCallback: (ContentType, Int) -> CatalogArtworkCache.CachedArtwork
) : (ContentType, Int) -> CatalogArtworkCache.CachedArtwork {
    override fun invoke(type: ContentType, id: Int): CatalogArtworkCache.CachedArtwork =
        cachedCatalogArtwork(cachedCatalogArtworkCallback, type, id)
}
