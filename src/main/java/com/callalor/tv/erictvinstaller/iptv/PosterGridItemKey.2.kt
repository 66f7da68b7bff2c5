package com.callalor.tv.erictvinstaller.iptv

/**
 * Computes each grid item's key by passing the index and its entry to key.
 */
internal class PosterGridItemKey(
    private val key: (Int, PosterEntry) -> Any,
    private val items: List<PosterEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
