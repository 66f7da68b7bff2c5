/*
 * Returns key(items[index]), so each index yields its element's key.
 */
package com.callalor.tv.erictvinstaller.iptv

private class RadioBgRowKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
