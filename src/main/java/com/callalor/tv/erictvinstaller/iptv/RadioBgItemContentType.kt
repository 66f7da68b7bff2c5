/*
 * Maps an index to contentType of that list element; out-of-range indices throw.
 */
package com.callalor.tv.erictvinstaller.iptv

private class RadioBgItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
