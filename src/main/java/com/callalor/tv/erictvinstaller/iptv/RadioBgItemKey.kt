/*
 * Maps an index to the key of that list element.
 */
package com.callalor.tv.erictvinstaller.iptv

private class RadioBgItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
