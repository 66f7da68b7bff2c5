/*
 * Turns a per-playlist key function into a lookup by list index.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class PlaylistItemKeyLookup(
    private val key: (XtreamPlaylist) -> Any,
    private val items: List<XtreamPlaylist>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
