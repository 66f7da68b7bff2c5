/*
 * Builds each lazy-list key by calling the supplied key function with the index and its group
 * name.
 */
package com.callalor.tv.erictvinstaller.iptv

private class FavoriteGroupKey(
    private val key: (index: Int, category: String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
