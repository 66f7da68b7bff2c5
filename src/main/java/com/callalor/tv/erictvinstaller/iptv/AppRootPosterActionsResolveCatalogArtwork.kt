/*
 * Exposes AppRootPosterActions as a callable object that resolves a TMDB search hit for a
 * catalogue title by passing every argument straight to resolveCatalogTmdbHitViaCallback.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class AppRootPosterActionsResolveCatalogArtwork(
    private val actions: AppRootPosterActions,
) {
    suspend operator fun invoke(
        kind: String,
        rawTitle: String,
        categoryName: String,
        providerPrimaryTitle: String,
    ): TmdbClient.TmdbSearchHit? = actions.resolveCatalogTmdbHitViaCallback(kind, rawTitle, categoryName, providerPrimaryTitle)
}
