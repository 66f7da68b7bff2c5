/*
 * Turns a key function of (index, item) into one of index alone by looking the item up in items,
 * so an out-of-range index throws.
 */
package com.callalor.tv.erictvinstaller.iptv

private class EpisodeItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        val itemsValue = items
        val item =
            itemsValue[p1]
        return key(p1, item)
    }
}
