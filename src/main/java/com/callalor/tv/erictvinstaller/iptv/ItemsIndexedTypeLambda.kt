/*
 * Gives the same bound type string for every index; the item at that index must be a StreamEntity
 * or the cast throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal class ItemsIndexedTypeLambda(
    private val items: List<Any?>,
    private val typeInlined: String
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        val entity = items[index] as StreamEntity
        return typeInlined
    }
}
