/*
 * Adapts a per-playlist content-type function into a lookup by list index.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class PlaylistItemContentTypeLookup(
    private val contentType: (XtreamPlaylist) -> Any?,
    private val items: List<XtreamPlaylist>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
