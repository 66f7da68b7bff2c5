/*
 * Gives every list index a null content type, and an index outside items throws.
 */
package com.callalor.tv.erictvinstaller.iptv

class TvRadioFavoritesItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
