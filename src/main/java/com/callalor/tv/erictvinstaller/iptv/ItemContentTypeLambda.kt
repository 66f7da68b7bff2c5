/*
 * Maps a list index to a content type, which is null for every index.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ItemContentTypeLambda(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
