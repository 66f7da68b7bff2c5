package com.callalor.tv.erictvinstaller.iptv

/**
 * Adaptateur de callback pour [AppRootVodSectionHost].
 *
 * Expose le callback fourni comme une méthode `invoke` conforme à la signature attendue,
 * sans modifier la logique appelant ni sa destination.
 */
internal class PosterWindowLoader(
    private val loadPosterWindowCallback: suspend (ContentType, Int, Int, Boolean, MediaPosterSortMode) -> Unit,
) : suspend (ContentType, Int, Int, Boolean, MediaPosterSortMode) -> Unit {

    override suspend operator fun invoke(
        p1: ContentType,
        p2: Int,
        p3: Int,
        p4: Boolean,
        p5: MediaPosterSortMode,
    ) {
        // Suspends until the wrapped loader returns. All five arguments, including the flag and
        // sort mode, are forwarded unchanged.
        loadPosterWindowCallback(p1, p2, p3, p4, p5)
    }
}
