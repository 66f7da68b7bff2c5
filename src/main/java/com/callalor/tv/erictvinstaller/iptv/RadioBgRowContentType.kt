/*
 * Looks up items[index] and passes it to contentType; bad indices throw.
 */
package com.callalor.tv.erictvinstaller.iptv

private class RadioBgRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
