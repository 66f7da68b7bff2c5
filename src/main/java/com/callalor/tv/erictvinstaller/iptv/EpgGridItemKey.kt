/*
 * Adapts a per-index key function into an index-only lookup over items.
 */
package com.callalor.tv.erictvinstaller.iptv

class EpgGridItemKey(
    private val key: (Int, EpgProgram) -> Any,
    private val items: List<EpgProgram>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
