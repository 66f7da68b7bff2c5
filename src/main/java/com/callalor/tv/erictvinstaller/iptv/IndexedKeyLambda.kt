/*
 * Adapts an index-and-item key function into a key function that takes only a list index.
 */
package com.callalor.tv.erictvinstaller.iptv

private class IndexedKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
