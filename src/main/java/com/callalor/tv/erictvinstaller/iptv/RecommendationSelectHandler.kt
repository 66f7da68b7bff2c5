/*
 * Passes each selected recommendation on as a copy with its contentType set to VOD.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class RecommendationSelectHandler(
    private val onSelectRecommendation: (PosterEntry) -> Unit,
) : (PosterEntry) -> Unit {
    override fun invoke(item: PosterEntry) {
        onSelectRecommendation(item.copy(contentType = ContentType.VOD))
    }
}
