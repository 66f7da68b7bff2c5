/*
 * Turns an index into a key by passing both the index and items[index] to the key function.
 */
package com.callalor.tv.erictvinstaller.iptv

class TvRadioFavoritesItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
