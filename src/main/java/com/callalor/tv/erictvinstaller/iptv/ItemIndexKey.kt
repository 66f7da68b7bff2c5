/*
 * Computes a key for an index from that index and its section.
 */
package com.callalor.tv.erictvinstaller.iptv

class ItemIndexKey(
    private val key: (Int, HomeSection) -> Any?,
    private val items: List<HomeSection>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
