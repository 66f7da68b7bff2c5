/*
 * Gives the key for a position by calling key with the index and the item at that index.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ReplayItemsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ) = key(index, items[index])
}
