/*
 * Builds the key for a list position by passing the index and the item stored at that index to the
 * supplied key function.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ItemsIndexedKey7(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = this.key(idx, this.items.get(index = idx))
}
