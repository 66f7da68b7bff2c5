/*
 * Turns an index into a key by calling key with that index's playlist.
 */
package com.callalor.tv.erictvinstaller.iptv

class SubscriptionGroupKey(
    private val key: (Int, XtreamPlaylist) -> Any,
    private val items: List<XtreamPlaylist>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
