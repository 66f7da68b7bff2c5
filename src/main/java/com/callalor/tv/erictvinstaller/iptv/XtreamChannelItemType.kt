/*
 * Picks a content type by index, splitting XtreamRowUiModel items into decorated group markers and
 * plain channels.
 */
package com.callalor.tv.erictvinstaller.iptv

private class XtreamChannelItemType(
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val row = items[index] as XtreamRowUiModel
        return if (row.isDecoratedTvGroupMarker) "channel_marker" else "channel"
    }
}
