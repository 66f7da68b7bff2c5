/*
 * Gives every trailer thumbnail item the same content type, so the lazy row can reuse compositions
 * between them.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class TrailerThumbnailContentType(
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val key = items[index]
        return "trailer_thumb"
    }
}
