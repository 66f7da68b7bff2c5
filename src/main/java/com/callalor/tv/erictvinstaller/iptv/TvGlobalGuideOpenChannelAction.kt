/*
 * Callback object that hands one guide row's channel to the open-channel function.
 */
package com.callalor.tv.erictvinstaller.iptv

class TvGlobalGuideOpenChannelAction(
    private val onOpenChannel: (XtreamStream) -> Unit,
    private val row: GlobalTvGuideRowUi
) : () -> Unit {
    override fun invoke() {
        onOpenChannel(row.channel)
    }
}
