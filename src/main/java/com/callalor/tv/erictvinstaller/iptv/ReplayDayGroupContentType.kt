package com.callalor.tv.erictvinstaller.iptv

/**
 * Content-type function for the day list. It fails if the index is outside items.
 */
private class ReplayDayGroupContentType(
    private val items: List<ReplayDayGroupUi>,
) : Function1<Int, Any?> {

    // Day groups share no content type; the item is still read for its index check.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
