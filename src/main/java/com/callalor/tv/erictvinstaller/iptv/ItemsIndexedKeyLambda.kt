/*
 * Turns an (index, item) key function into one that takes only the index.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class ItemsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(index, items[index])
}
