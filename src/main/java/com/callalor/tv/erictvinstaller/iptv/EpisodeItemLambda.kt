package com.callalor.tv.erictvinstaller.iptv

private class EpisodeItemLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        val itemsValue = items
        // Items is still indexed, so an out-of-range index throws here too.
        itemsValue[p1]
        // No content type is set for episode rows.
        return null
    }
}
