/*
 * Gives every row of the item list the same null content type.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class HiddenMediaContentType(
    private val items: List<HiddenMediaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
