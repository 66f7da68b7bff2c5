/*
 * Turns an (index, item) key function into one that takes only an index by looking up items[i]
 * first; an index out of range throws.
 */
package com.callalor.tv.erictvinstaller.iptv

class ItemsIndexedKeyLambda<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: kotlin.collections.List<T>
) : (Int) -> Any {
    override fun invoke(i: Int) : Any {
        return key(i, items[i])
    }
}
