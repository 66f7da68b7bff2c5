/*
 * Passes each index and the list item at that index to the key function.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class SportsItemKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
