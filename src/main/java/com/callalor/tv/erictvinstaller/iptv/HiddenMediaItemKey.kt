/*
 * Builds a row key by passing the index and its item to key.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class HiddenMediaItemKey(
    private val key: (Int, HiddenMediaItem) -> Any,
    private val items: List<HiddenMediaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
