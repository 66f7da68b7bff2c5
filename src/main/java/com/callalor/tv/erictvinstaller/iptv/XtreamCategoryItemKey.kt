/*
 * Turns an index-and-item key function into a key lookup that takes only the index.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class XtreamCategoryItemKey(
    private val indexedKeys: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = indexedKeys(index, items[index])
}
