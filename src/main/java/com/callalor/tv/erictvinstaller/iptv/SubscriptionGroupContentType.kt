package com.callalor.tv.erictvinstaller.iptv

/**
 * Still indexes items, so an out-of-range index throws.
 */
class SubscriptionGroupContentType(
    private val items: List<XtreamPlaylist>,
) : (Int) -> Any? {
    // All group rows share the same (null) content type.
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
