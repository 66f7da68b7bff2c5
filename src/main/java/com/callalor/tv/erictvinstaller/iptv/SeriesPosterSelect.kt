package com.callalor.tv.erictvinstaller.iptv

/** Clic sur une autre fiche : la transmet en tant que série. */
internal class SeriesPosterSelect(
    private val onSelectRecommendation: (PosterEntry) -> Unit,
) : (PosterEntry) -> Unit {
    override fun invoke(entry: PosterEntry) {
        // contentType is forced to SERIES whatever the entry carried. The other fields pass
        // through the copy.
        onSelectRecommendation(entry.copy(contentType = ContentType.SERIES))
    }
}
