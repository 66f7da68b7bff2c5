/*
 * Gives every entry of items the same content type, "indicative_row".
 */
package com.callalor.tv.erictvinstaller.iptv

@Suppress("UNCHECKED_CAST")
internal class IndicativeItemContentType(
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Indexing throws for an out-of-range index before the constant is returned.
        items[index]
        return "indicative_row"
    }
}
