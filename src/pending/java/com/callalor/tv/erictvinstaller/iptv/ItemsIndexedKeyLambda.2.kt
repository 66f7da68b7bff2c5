package com.callalor.tv.erictvinstaller.iptv

// Maps a list position to the item key produced by the given key function.
class ItemsIndexedKeyLambda(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws before key runs.
     */
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
