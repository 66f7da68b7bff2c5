/*
 * Builds a lazy-list key function that passes both the index and the item at that index to `key`.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ResultItemKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
