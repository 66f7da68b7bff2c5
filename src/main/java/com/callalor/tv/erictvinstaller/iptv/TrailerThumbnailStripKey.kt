/*
 * Builds lazy-list keys by index, passing the matching trailer item to the given key function.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class TrailerThumbnailStripKey(
    private val key: (Int, TrailerThumbnailItem) -> Any,
    private val items: List<TrailerThumbnailItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }

}
