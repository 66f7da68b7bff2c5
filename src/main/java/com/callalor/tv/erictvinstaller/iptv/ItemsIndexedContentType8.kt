/*
 * Maps a list index to a content type. It reads the item at that index, which throws when the
 * index is out of range, and returns null for every index.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ItemsIndexedContentType8(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        this.items.get(index = idx)
        return null
    }
}
