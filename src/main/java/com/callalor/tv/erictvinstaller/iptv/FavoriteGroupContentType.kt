/*
 * Gives every index a null content type after reading items[index].
 */
package com.callalor.tv.erictvinstaller.iptv

private class FavoriteGroupContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
