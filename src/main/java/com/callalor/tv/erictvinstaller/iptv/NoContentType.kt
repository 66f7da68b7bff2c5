/*
 * Gives every index a null content type; an out-of-range index still throws.
 */
package com.callalor.tv.erictvinstaller.iptv

class NoContentType(private val items: List<HomeSection>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
