/*
 * Gives each grid item its content type for reuse: the entry's content-type name, or "poster" when
 * it has none.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class PosterGridContentTypeKey(
    private val items: List<PosterEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].contentType?.name ?: "poster"
}
