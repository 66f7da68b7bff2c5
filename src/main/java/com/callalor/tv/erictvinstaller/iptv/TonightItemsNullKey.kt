package com.callalor.tv.erictvinstaller.iptv

internal class TonightItemsNullKey(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Default content type: the item is read but no type is given.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside items, as the keyed variant does.
        items[index]
        return null
    }
}
