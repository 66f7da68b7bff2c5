/*
 * Gives every index a null content type, after reading items[i], which throws when the index is
 * out of range.
 */
package com.callalor.tv.erictvinstaller.iptv

class ItemsIndexedContentTypeLambda<T>(
    private val items: kotlin.collections.List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int) : Any? {
        items[i]
        return null
    }
}
