/*
 * Turns an (index, item) key function into one that takes only the index, by reading the item from
 * items.
 */
package com.callalor.tv.erictvinstaller.iptv

@Suppress("UNCHECKED_CAST")
internal class IndicativeItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
