package com.callalor.tv.erictvinstaller.iptv

/** Sélection d'affiche sans effet. */
internal object NoOpPosterSelect : (PosterEntry) -> Unit {
    /**
     * The entry is ignored; this fits any (PosterEntry) -> Unit slot.
     */
    override fun invoke(entry: PosterEntry) {}
}
