/*
 * Key lookup for a lazy list: passes each index and its item to key and returns the result.
 */
package com.callalor.tv.erictvinstaller.iptv

class PosterItemKey(private val key: (Int, StartupPosterPreview) -> Any, private val items: List<StartupPosterPreview>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val it = index
        return key(it, items[it])
    }
}
