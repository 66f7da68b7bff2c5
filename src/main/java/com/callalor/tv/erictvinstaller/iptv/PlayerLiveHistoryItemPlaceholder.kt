/*
 * Reads the indexed item, so a bad index throws, then always returns null.
 */
package com.callalor.tv.erictvinstaller.iptv

private class PlayerLiveHistoryItemPlaceholder(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
