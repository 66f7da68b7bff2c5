/*
 * Returns null for every index after reading items[index], which throws when the index is out of
 * range.
 */
package com.callalor.tv.erictvinstaller.iptv

class PosterItemContentType(private val items: List<StartupPosterPreview>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val it = index
        items[it]
        return null
    }
}
