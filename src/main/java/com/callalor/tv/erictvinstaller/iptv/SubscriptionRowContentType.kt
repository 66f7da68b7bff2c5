package com.callalor.tv.erictvinstaller.iptv

/**
 * Still indexes items, so an out-of-range index throws.
 */
class SubscriptionRowContentType(
    private val items: List<XtreamPlaylist>,
) : (Int) -> Any? {
    // All subscription rows share the same (null) content type.
    override fun invoke(index: Int): Any? {
        val p = items[index]
        return null
    }
}
