/*
 * Yields null for every index, whether the item there is null or not, and an index out of range
 * throws.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ReplayItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ) = items[index]?.let { return@let null }
}
