/*
 * Adapts a two-argument focus callback to one taking only the entry, supplying the fixed index.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class PosterItemFocusedHandler(
    private val posterFocusedHandler: (Int, PosterEntry) -> Unit,
    private val idx: Int,
) : (PosterEntry) -> Unit {
    override fun invoke(entry: PosterEntry) {
        posterFocusedHandler(idx, entry)
    }
}
