/*
 * Gives every entry of items the same content type, "sport_card".
 */
package com.callalor.tv.erictvinstaller.iptv

@Suppress("UNCHECKED_CAST")
private class SportsMatchItemContentType(
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Indexing throws when index is out of range, before the constant is returned.
        items[index]
        return "sport_card"
    }
}
