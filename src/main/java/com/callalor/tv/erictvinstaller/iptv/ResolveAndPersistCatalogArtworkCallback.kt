package com.callalor.tv.erictvinstaller.iptv

/**
 * Adaptateur de callback pour [AppRootVodSectionHost].
 *
 * Expose le callback fourni comme une méthode `invoke` conforme à la signature attendue,
 * sans modifier la logique appelant ni sa destination.
 */
internal class ResolveAndPersistCatalogArtworkCallback(
    private val resolveAndPersistCatalogArtworkCallback: suspend (ContentType, Int, PosterEntry?, String, String) -> CatalogArtworkCache.CachedArtwork?,
) : suspend (ContentType, Int, PosterEntry?, String, String) -> CatalogArtworkCache.CachedArtwork? {

    /**
     * Suspends for as long as the wrapped callback does. A null poster entry or null result passes
     * straight through, and exceptions propagate unchanged.
     */
    override suspend operator fun invoke(
        p1: ContentType,
        p2: Int,
        p3: PosterEntry?,
        p4: String,
        p5: String,
    ): CatalogArtworkCache.CachedArtwork? =
        resolveAndPersistCatalogArtworkCallback(p1, p2, p3, p4, p5)
}
