package com.callalor.tv.erictvinstaller.iptv

/**
 * Adaptateur de callback pour [AppRootVodSectionHost].
 *
 * Expose le callback fourni comme une méthode `invoke` conforme à la signature attendue,
 * sans modifier la logique appelant ni sa destination.
 */
internal class FilterPosterProvidersCallback(
    private val filterPosterProvidersForPlatformCallback: (PosterEntry, String) -> PosterEntry,
) : (PosterEntry, String) -> PosterEntry {

    /**
     * Returns whatever entry the wrapped callback produces. This adapter does no provider
     * filtering of its own.
     */
    override operator fun invoke(
        p1: PosterEntry,
        p2: String,
    ): PosterEntry =
        filterPosterProvidersForPlatformCallback(p1, p2)
}
