/*
 * Holds a suspending artwork-resolve callback behind a suspend operator invoke, so an instance is
 * called like a function, though the class implements no function type.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ResolveCatalogArtworkRef(
    private val resolveAndPersistCatalogArtworkCallback: suspend (
        ContentType,
        Int,
        PosterEntry,
        String,
        String
    ) -> CatalogArtworkCache.CachedArtwork?
) {
    /**
     * All five arguments and the callback go to resolveAndPersistCatalogArtwork, and its nullable
     * result is returned as is.
     */
    suspend operator fun invoke(
        type: ContentType,
        categoryId: Int,
        entry: PosterEntry,
        normalizedTitle: String,
        tmdbTitle: String
    ): CatalogArtworkCache.CachedArtwork? =
        resolveAndPersistCatalogArtwork(
            resolveAndPersistCatalogArtworkCallback,
            type,
            categoryId,
            entry,
            normalizedTitle,
            tmdbTitle
        )
}
